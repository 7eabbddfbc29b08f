/*
 * Holds a ship's level and the experience it has gathered toward the next level. addExperience
 * turns surplus experience into level-ups, using a per-level requirement from ShipRuntimeConfig
 * and stopping at the unmarried or married cap. trainLevels raises the level directly.
 */
package com.brirera.shincolle.entity.progression;

import com.brirera.shincolle.config.ShipRuntimeConfig;

/** Level and experience progression of a ship. */
public record ShipProgression(int level, int experience) {
    public static final int STARTING_LEVEL = 1;
    public static final int UNMARRIED_LEVEL_CAP = 100;
    public static final int MARRIED_LEVEL_CAP = 150;
    public static final int EXPERIENCE_MODIFIER = 20;

    /**
     * Clamps every instance to level 1..150 and non-negative experience, whatever the caller
     * passes.
     */
    public ShipProgression {
        level = Math.max(STARTING_LEVEL, Math.min(MARRIED_LEVEL_CAP, level));
        experience = Math.max(0, experience);
    }

    public static ShipProgression initial() {
        return new ShipProgression(STARTING_LEVEL, 0);
    }

    /** Next-level requirement = (current level + 1) * configured experience modifier. */
    public int experienceForNextLevel() {
        return (level + 1) * ShipRuntimeConfig.experienceModifier();
    }

    public ShipProgression addExperience(int amount, boolean married) {
        int cap = married ? MARRIED_LEVEL_CAP : UNMARRIED_LEVEL_CAP;
        // At or above the cap, the level is set to the cap and experience to 0, so an unmarried
        // ship above 100 drops to 100; non-positive amounts below the cap change nothing.
        if (amount <= 0 || level >= cap) return level >= cap ? new ShipProgression(cap, 0) : this;

        int nextLevel = level;
        // A long sum keeps large gains from overflowing int before they are spent on levels.
        long remaining = (long) experience + amount;
        // With a modifier of 20, level 1 and 0 experience, adding 100 spends 40 to reach level 2,
        // then 60 to reach level 3, and stops with 0 left because level 4 needs 80.
        while (nextLevel < cap) {
            int required = (nextLevel + 1) * ShipRuntimeConfig.experienceModifier();
            if (remaining < required) break;
            remaining -= required;
            nextLevel += 1;
        }
        // Leftover experience is dropped once the cap is reached.
        return new ShipProgression(nextLevel, nextLevel >= cap ? 0 : (int) remaining);
    }

    public ShipProgression trainLevels(int levels, boolean married) {
        int cap = married ? MARRIED_LEVEL_CAP : UNMARRIED_LEVEL_CAP;
        if (levels <= 0 || level >= cap) return this;
        // Experience already gathered is kept unchanged while the level jumps.
        return new ShipProgression(Math.min(cap, level + levels), experience);
    }
}
