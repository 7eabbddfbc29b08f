/*
 * Defines base combat statistics for four hostile sizes, plus a switch for whether hostiles
 * acquire players on their own. The static block builds one section per size with six bounded
 * doubles, seeded from DEFAULTS. base and attackPlayers read live values once the spec is loaded
 * and fall back to the defaults before that.
 */
package com.brirera.shincolle.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Base statistics per hostile size and the player targeting switch. */
public final class HostileAttributeConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue ATTACK_PLAYERS;
    /**
     * Indexed as [size][stat]: sizes smallMob, largeMob, smallBoss, largeBoss and stats health,
     * attack, defense, attackSpeed, movement, hitRange, in the order the static block defines
     * them.
     */
    public static final ModConfigSpec.DoubleValue[][] BASE = new ModConfigSpec.DoubleValue[4][6];
    private static final double[][] DEFAULTS = {
            {250,25,.15,.7,.45,12}, {500,50,.3,.9,.4,15},
            {1600,120,.5,1.6,.38,18}, {3200,240,.75,2,.35,22}};

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        ATTACK_PLAYERS = b.comment("Legacy Attack_Player_ShipMob: automatically acquire players. Retaliation is unaffected.")
                .define("attackPlayers", true);
        String[] sizes = {"smallMob", "largeMob", "smallBoss", "largeBoss"};
        String[] names = {"health", "attack", "defense", "attackSpeed", "movement", "hitRange"};
        for (int size = 0; size < 4; size++) {
            b.push(sizes[size]);
            // Every statistic is bounded to 0..1e6, and row size of DEFAULTS supplies its
            // defaults.
            for (int i = 0; i < 6; i++) BASE[size][i] = b.defineInRange(names[i], DEFAULTS[size][i], 0, 1e6);
            b.pop();
        }
        SPEC = b.build();
    }

    private HostileAttributeConfig() {}

    public static float[] base(int size) {
        // Out-of-range sizes are clamped instead of failing, so -2 reads row 0 and 7 reads row 3.
        int s = Math.max(0, Math.min(3, size));
        float[] result = new float[6];
        for (int i = 0; i < 6; i++) result[i] = (float) (SPEC.isLoaded() ? BASE[s][i].get() : DEFAULTS[s][i]);
        return result;
    }

    /**
     * Before loading this returns true, matching the defined default.
     */
    public static boolean attackPlayers() { return !SPEC.isLoaded() || ATTACK_PLAYERS.get(); }
}
