/*
 * Declares per-stat multipliers and per-attribute caps for ships in the scale and limit
 * subsections of shipAttributes. scales and limits each return a fresh array read from the spec
 * once loaded, or built from the defaults before that. Array positions follow the name lists in
 * the static block.
 */
package com.brirera.shincolle.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Multipliers and optional hard caps for ship attributes. */
public final class ShipAttributeConfig {
    public static final ModConfigSpec SPEC;

    /**
     * Six multipliers in the order health, attack, defense, attackSpeed, movement, hitRange, each
     * defaulting to 1.0 within 0..1000.
     */
    private static final ModConfigSpec.DoubleValue[] SCALES = new ModConfigSpec.DoubleValue[6];
    /**
     * Twenty-one caps, one per entry of the names array below, in the same order.
     */
    private static final ModConfigSpec.DoubleValue[] LIMITS = new ModConfigSpec.DoubleValue[21];
    /**
     * Eleven of these defaults are -1, the lowest value the range permits. Others are fractions
     * such as critical at 0.9, or larger values such as hitRange at 64.
     */
    private static final double[] DEFAULT_LIMITS = {
            -1, -1, -1, -1, -1, 0.8, 4, 0.6, 64, 0.9, 0.9,
            0.9, 0.9, -1, -1, 0.75, -1, -1, -1, -1, 1
    };

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("shipAttributes");
        builder.push("scale");
        String[] scaleNames = {"health", "attack", "defense", "attackSpeed", "movement", "hitRange"};
        for (int i = 0; i < SCALES.length; i++)
            SCALES[i] = builder.defineInRange(scaleNames[i], 1.0, 0, 1000);
        builder.pop();

        builder.push("limit");
        String[] names = {"health", "lightAttack", "heavyAttack", "airLightAttack", "airHeavyAttack",
                "defense", "attackSpeed", "movement", "hitRange", "critical", "doubleHit",
                "tripleHit", "missReduction", "antiAir", "antiSub", "dodge", "experience",
                "grudgeSupply", "ammoSupply", "healthRecovery", "knockbackResistance"};
        for (int i = 0; i < LIMITS.length; i++)
            LIMITS[i] = builder.defineInRange(names[i], DEFAULT_LIMITS[i], -1, 1_000_000);
        // Popping two levels closes both limit and shipAttributes before build.
        builder.pop(2);
        SPEC = builder.build();
    }

    private ShipAttributeConfig() {}

    public static double[] scales() {
        double[] result = new double[SCALES.length];
        // Before loading every multiplier reads as 1.
        for (int i = 0; i < result.length; i++) result[i] = SPEC.isLoaded() ? SCALES[i].get() : 1;
        return result;
    }

    public static double[] limits() {
        // The defaults are cloned so callers cannot change DEFAULT_LIMITS through the returned
        // array; the loaded values then overwrite every entry.
        double[] result = DEFAULT_LIMITS.clone();
        if (SPEC.isLoaded()) for (int i = 0; i < result.length; i++) result[i] = LIMITS[i].get();
        return result;
    }
}
