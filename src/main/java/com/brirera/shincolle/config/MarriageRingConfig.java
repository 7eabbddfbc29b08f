/*
 * Declares the marriage counts an admiral needs for each ring power, in one marriageRing section.
 * Each getter returns the configured count once loaded, or a hardcoded fallback before that.
 */
package com.brirera.shincolle.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Marriage-count thresholds entitling an admiral to legacy ring powers. */
public final class MarriageRingConfig {
    public static final ModConfigSpec SPEC;
    /**
     * All five accept -1 through Integer.MAX_VALUE. Breathing, flight and fire are thresholds,
     * while mining and fog are caps.
     */
    public static final ModConfigSpec.IntValue BREATH, FLIGHT, DIG, FOG, FIRE;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("marriageRing");
        BREATH = builder.comment("Passive breathing marriage threshold; -1 disables")
                .defineInRange("breathingThreshold", 0, -1, Integer.MAX_VALUE);
        FLIGHT = builder.comment("Active liquid flight marriage threshold; -1 disables")
                .defineInRange("flightThreshold", 6, -1, Integer.MAX_VALUE);
        DIG = builder.comment("Marriage count at maximum underwater mining boost; <=0 disables")
                .defineInRange("miningCap", 30, -1, Integer.MAX_VALUE);
        FOG = builder.comment("Marriage count at minimum liquid fog; 0 always clears, -1 disables")
                .defineInRange("fogCap", 20, -1, Integer.MAX_VALUE);
        FIRE = builder.comment("Active fire immunity marriage threshold; -1 disables")
                .defineInRange("fireThreshold", 12, -1, Integer.MAX_VALUE);
        builder.pop();
        SPEC = builder.build();
    }

    private MarriageRingConfig() {}

    /**
     * The fallbacks 0, 6, 30, 20 and 12 repeat the defineInRange defaults, so a changed default
     * has to be changed in both places.
     */
    public static int breath() { return SPEC.isLoaded() ? BREATH.get() : 0; }
    public static int flight() { return SPEC.isLoaded() ? FLIGHT.get() : 6; }
    public static int dig() { return SPEC.isLoaded() ? DIG.get() : 30; }
    public static int fog() { return SPEC.isLoaded() ? FOG.get() : 20; }
    public static int fire() { return SPEC.isLoaded() ? FIRE.get() : 12; }
}
