/*
 * Declares integer settings for chunk loading, crane and drum capacities, deep-liquid pumping
 * depths and per-drum transfer rates, all in one logistics section. Consumers read them through
 * value, which needs the caller to supply the fallback used before the spec loads.
 */
package com.brirera.shincolle.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Chunk loader, crane capacity and drum transfer rate settings. */
public final class LogisticsConfig {
    public static final ModConfigSpec SPEC;
    /**
     * All ten settings are declared in one statement but assigned in the static block in a
     * different order.
     */
    public static final ModConfigSpec.IntValue CHUNK_MODE, FLUID_CAPACITY, ENERGY_CAPACITY,
            FLUID_RATE, FLUID_ENCHANT_RATE, ENERGY_RATE, ENERGY_ENCHANT_RATE, BATTERY_CAPACITY,
            INFINITE_WATER_DEPTH, INFINITE_LAVA_DEPTH;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("logistics");
        CHUNK_MODE = b.comment("Compass: 0 disabled, 1 current chunk, 2 surrounding 3x3; owner must be online")
                .defineInRange("chunkloaderMode", 2, 0, 2);
        // Crane fluid capacity has a floor of 1000, while the energy and drum capacities accept
        // anything from 1 up.
        FLUID_CAPACITY = b.defineInRange("craneFluidCapacity", 2_048_000, 1000, Integer.MAX_VALUE);
        ENERGY_CAPACITY = b.defineInRange("craneEnergyCapacity", 160_000_000, 1, Integer.MAX_VALUE);
        BATTERY_CAPACITY = b.defineInRange("energyDrumCapacity", 160_000, 1, Integer.MAX_VALUE);
        INFINITE_WATER_DEPTH = b.comment("Legacy deep-liquid pumping: three sampled columns; 0 always infinite, -1 disables")
                .defineInRange("infiniteWaterDepth", 12, -1, 256);
        // Shares the water depth's range of -1..256 and the meaning given in its comment.
        INFINITE_LAVA_DEPTH = b.defineInRange("infiniteLavaDepth", 8, -1, 256);
        FLUID_RATE = b.comment("mB/t per liquid drum; multiplied by 1 + floor(ship level / 10)")
                .defineInRange("fluidRate", 40, 1, 1_000_000);
        // The per-enchantment rates may be 0, unlike the base rates, whose minimum is 1.
        FLUID_ENCHANT_RATE = b.defineInRange("fluidRatePerEnchantment", 5, 0, 1_000_000);
        ENERGY_RATE = b.comment("FE/t per energy drum, replaces the legacy EU rate").defineInRange("energyRate", 400, 1, 1_000_000);
        ENERGY_ENCHANT_RATE = b.defineInRange("energyRatePerEnchantment", 100, 0, 1_000_000);
        b.pop();
        SPEC = b.build();
    }

    private LogisticsConfig() {}

    /**
     * This class has no default getters, so the fallback is returned unchanged whenever the spec
     * is unloaded. For example, value(FLUID_RATE, 40) returns 40 before loading and the configured
     * rate afterwards.
     */
    public static int value(ModConfigSpec.IntValue value, int fallback) {
        return SPEC.isLoaded() ? value.get() : fallback;
    }
}
