/*
 * Defines the volcano core's fuel settings under a volcanoCore section, with getters that fall
 * back to literal copies of the defaults until SPEC loads.
 */
package com.brirera.shincolle.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The volcano core's fuel storage, burn rate and fuel value per grudge.
 */
public final class VolcanoCoreConfig {

    public static final ModConfigSpec SPEC;

    /**
     * With the defaults, a full store of 9600 takes 40 grudge at 240 each and lasts 600 spends of
     * 16, which is 9600 ticks.
     */
    public static final ModConfigSpec.IntValue MAX_POWER;
    public static final ModConfigSpec.IntValue CONSUMED_SPEED;
    public static final ModConfigSpec.IntValue FUEL_MAGNIFICATION;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("volcanoCore");
        MAX_POWER = builder
                .comment("Max fuel storage")
                .defineInRange("maxPower", 9600, 1, Integer.MAX_VALUE);
        CONSUMED_SPEED = builder
                .comment("Fuel spent every 16 ticks while it works")
                .defineInRange("consumeSpeed", 16, 1, 1_000_000);
        FUEL_MAGNIFICATION = builder
                .comment("Fuel value of one grudge (a grudge block is worth nine)")
                .defineInRange("fuelPerGrudge", 240, 1, 1_000_000);
        builder.pop();
        SPEC = builder.build();
    }

    private VolcanoCoreConfig() {
    }

    public static int maxPower() {
        return SPEC.isLoaded() ? MAX_POWER.get() : 9600;
    }

    public static int consumeSpeed() {
        return SPEC.isLoaded() ? CONSUMED_SPEED.get() : 16;
    }

    public static int fuelPerGrudge() {
        return SPEC.isLoaded() ? FUEL_MAGNIFICATION.get() : 240;
    }
}
