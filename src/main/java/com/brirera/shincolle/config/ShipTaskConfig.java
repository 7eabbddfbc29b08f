/*
 * Defines the ship work-mode config and reads it by ShipWorkMode: timing pairs for fishing and
 * mining, and a group per mode with an on switch, a grudge cost and an experience reward. index
 * turns a mode into a slot of the per-mode arrays. Every getter reads the live value only once
 * SPEC is loaded and falls back to a built-in default before that.
 */
package com.brirera.shincolle.config;

import com.brirera.shincolle.entity.task.ShipWorkMode;

import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Work-mode parameters: the grudge cost, the XP reward and the cycle timing. */
public final class ShipTaskConfig {

    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.IntValue FISH_BASE;
    public static final ModConfigSpec.IntValue FISH_RANDOM;
    public static final ModConfigSpec.IntValue MINE_BASE;
    public static final ModConfigSpec.IntValue MINE_RANDOM;

    /**
     * Slots follow the order of names in the static block, which index must match: cooking 0,
     * fishing 1, mining 2, crafting 3.
     */
    private static final ModConfigSpec.BooleanValue[] ENABLED = new ModConfigSpec.BooleanValue[4];
    private static final ModConfigSpec.IntValue[] FUEL = new ModConfigSpec.IntValue[4];
    private static final ModConfigSpec.IntValue[] EXPERIENCE = new ModConfigSpec.IntValue[4];

    /**
     * Fallbacks used before SPEC loads; each entry must equal the default passed to defineInRange
     * for the same slot.
     */
    private static final int[] DEFAULT_FUEL = {3, 30, 300, 2};
    private static final int[] DEFAULT_EXP = {2, 20, 10, 1};

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        FISH_BASE = b.defineInRange("fishingBaseTicks", 400, 1, 1_728_000);
        FISH_RANDOM = b.defineInRange("fishingRandomTicks", 600, 0, 1_728_000);
        MINE_BASE = b.defineInRange("miningBaseTicks", 100, 1, 1_728_000);
        MINE_RANDOM = b.defineInRange("miningRandomTicks", 200, 0, 1_728_000);
        String[] names = {"cooking", "fishing", "mining", "crafting"};
        for (int i = 0; i < names.length; i++) {
            b.push(names[i]);
            ENABLED[i] = b.define("enabled", true);
            FUEL[i] = b.defineInRange("grudgeCost", DEFAULT_FUEL[i], 0, 1_000_000);
            EXPERIENCE[i] = b.defineInRange("experienceReward", DEFAULT_EXP[i], 0, 1_000_000);
            b.pop();
        }
        SPEC = b.build();
    }

    private ShipTaskConfig() {
    }

    private static int index(ShipWorkMode mode) {
        return switch (mode) {
            case COOKING -> 0;
            case FISHING -> 1;
            case MINING -> 2;
            case CRAFTING -> 3;
            // Modes outside the four configured ones get -1, which the getters treat as enabled,
            // free and unrewarded.
            default -> -1;
        };
    }

    public static boolean enabled(ShipWorkMode mode) {
        int i = index(mode);
        // The order of the checks matters: with i of -1 ENABLED is never indexed, and an unloaded
        // spec counts as enabled.
        return i < 0 || !SPEC.isLoaded() || ENABLED[i].get();
    }

    public static int grudgeCost(ShipWorkMode mode) {
        int i = index(mode);
        if (i < 0) {
            return 0;
        }
        return SPEC.isLoaded() ? FUEL[i].get() : DEFAULT_FUEL[i];
    }

    public static int experienceReward(ShipWorkMode mode) {
        int i = index(mode);
        if (i < 0) {
            return 0;
        }
        return SPEC.isLoaded() ? EXPERIENCE[i].get() : DEFAULT_EXP[i];
    }

    private static int get(ModConfigSpec.IntValue value, int fallback) {
        return SPEC.isLoaded() ? value.get() : fallback;
    }

    /** One cycle's tick count: a base plus a random share of the gap. */
    public static int duration(ShipWorkMode mode, RandomSource random) {
        boolean fish = mode == ShipWorkMode.FISHING;
        // Every mode other than FISHING, not only MINING, takes the mining timings; the literal
        // fallbacks repeat the defineInRange defaults.
        int base = get(fish ? FISH_BASE : MINE_BASE, fish ? 400 : 100);
        int range = get(fish ? FISH_RANDOM : MINE_RANDOM, fish ? 600 : 200);
        // The zero check is needed because nextInt takes a positive bound; with the fishing
        // defaults the result runs from 400 to 999 ticks.
        return base + (range == 0 ? 0 : random.nextInt(range));
    }
}
