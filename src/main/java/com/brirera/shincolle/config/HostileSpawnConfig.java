/*
 * Declares the settings for hostile patrol spawning and boss fleets in two sections, hostileSpawn
 * and bossFleet. Each getter returns the live value once the spec is loaded and a fixed fallback
 * before that. patrolGroupSize combines the old fixed size with the newer minimum and maximum
 * bounds.
 */
package com.brirera.shincolle.config;

import com.brirera.shincolle.spawn.PatrolGroupSize;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Hostile patrol and boss fleet spawning settings. */
public final class HostileSpawnConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue ENABLED;
    public static final ModConfigSpec.BooleanValue REQUIRE_MARRIAGE_RING;
    public static final ModConfigSpec.IntValue MAX_LOADED_HOSTILES;
    public static final ModConfigSpec.IntValue SPAWN_CHANCE_PERCENT;
    public static final ModConfigSpec.IntValue GROUP_SIZE;
    public static final ModConfigSpec.IntValue GROUPS_PER_SPAWN;
    public static final ModConfigSpec.IntValue MIN_GROUP_SIZE;
    public static final ModConfigSpec.IntValue MAX_GROUP_SIZE;
    public static final ModConfigSpec.IntValue CANDIDATE_ATTEMPTS;
    /**
     * Boss defaults are constants so the spec definitions and the unloaded fallbacks share one
     * value.
     */
    public static final int DEFAULT_BOSS_COOLDOWN_TICKS = 4800;
    public static final int DEFAULT_BOSS_COUNT = 2;
    public static final int DEFAULT_ESCORT_COUNT = 4;
    public static final ModConfigSpec.IntValue BOSS_COOLDOWN_TICKS;
    public static final ModConfigSpec.IntValue BOSS_COUNT;
    public static final ModConfigSpec.IntValue ESCORT_COUNT;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("hostileSpawn");
        ENABLED = builder.define("enabled", true);
        REQUIRE_MARRIAGE_RING = builder.define("requireMarriageRing", true);
        // At most 256 loaded hostiles; 0 is allowed by the range.
        MAX_LOADED_HOSTILES = builder.defineInRange("maxLoadedHostiles", 50, 0, 256);
        SPAWN_CHANCE_PERCENT = builder.defineInRange("spawnChancePercent", 10, 0, 100);
        GROUP_SIZE = builder.comment("Previous fixed group size. Used when either new size bound is -1.")
                .defineInRange("groupSize", 1, 1, 16);
        GROUPS_PER_SPAWN = builder.comment("Patrol groups per successful roll; legacy Limit_MobSpawnNumber[2]. Zero disables patrol groups.")
                .defineInRange("groupsPerSpawn", 1, 0, 16);
        MIN_GROUP_SIZE = builder.comment("Legacy Limit_MobSpawnNumber[3]. -1 inherits groupSize from existing configurations.")
                .defineInRange("minimumGroupSize", -1, -1, 16);
        MAX_GROUP_SIZE = builder.comment("Legacy Limit_MobSpawnNumber[4], inclusive. -1 inherits groupSize; a reversed range uses the minimum.")
                .defineInRange("maximumGroupSize", -1, -1, 16);
        // Range 1..32, default 8.
        CANDIDATE_ATTEMPTS = builder.defineInRange("candidateAttempts", 8, 1, 32);
        builder.pop();
        builder.push("bossFleet");
        BOSS_COOLDOWN_TICKS = builder
                .comment("Ticks a ringed admiral must spend at sea or on a beach between boss fleet rolls (legacy Cooldown_Boss)")
                .defineInRange("cooldownTicks", DEFAULT_BOSS_COOLDOWN_TICKS, 20, 24 * 72000);
        BOSS_COUNT = builder.comment("Boss ships (scale 2 and 3) in one boss fleet (legacy Spawn_Boss_Number)")
                .defineInRange("bossCount", DEFAULT_BOSS_COUNT, 1, 10);
        ESCORT_COUNT = builder.comment("Small escort ships in one boss fleet (legacy Spawn_Mob_Number)")
                .defineInRange("escortCount", DEFAULT_ESCORT_COUNT, 1, 10);
        builder.pop();
        SPEC = builder.build();
    }

    private HostileSpawnConfig() {}

    /**
     * The fallback 1 equals the defined default of groupsPerSpawn.
     */
    public static int groupsPerSpawn() { return SPEC.isLoaded() ? GROUPS_PER_SPAWN.get() : 1; }

    /**
     * Each bound independently inherits groupSize when it is -1. With groupSize 3, minimum -1 and
     * maximum 5 the result is (3, 5); with both bounds at -1 it is (3, 3); before loading it is
     * (1, 1). The bounds are passed on without reordering.
     */
    public static PatrolGroupSize patrolGroupSize() {
        int fixed = SPEC.isLoaded() ? GROUP_SIZE.get() : 1;
        int minimum = SPEC.isLoaded() ? MIN_GROUP_SIZE.get() : -1;
        int maximum = SPEC.isLoaded() ? MAX_GROUP_SIZE.get() : -1;
        return new PatrolGroupSize(
                minimum < 0 ? fixed : minimum, maximum < 0 ? fixed : maximum);
    }

    public static int bossCooldownTicks() {
        // The fallbacks here and in the two getters below use the same constants as the
        // definitions, so loaded and unloaded defaults agree.
        return SPEC.isLoaded() ? BOSS_COOLDOWN_TICKS.get() : DEFAULT_BOSS_COOLDOWN_TICKS;
    }

    public static int bossCount() { return SPEC.isLoaded() ? BOSS_COUNT.get() : DEFAULT_BOSS_COUNT; }

    public static int escortCount() { return SPEC.isLoaded() ? ESCORT_COUNT.get() : DEFAULT_ESCORT_COUNT; }
}
