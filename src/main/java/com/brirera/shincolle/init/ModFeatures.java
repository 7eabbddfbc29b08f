/*
 * Declares the mod's world-generation features in a deferred register under the "shincolle"
 * namespace. register must be called once with the mod event bus so that the entries are actually
 * added to the feature registry.
 */
package com.brirera.shincolle.init;

import com.brirera.shincolle.worldgen.PolymetalGravelFeature;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModFeatures {
    private static final DeferredRegister<Feature<?>> FEATURES = DeferredRegister.create(BuiltInRegistries.FEATURE, "shincolle");

    /**
     * The polymetal gravel feature takes no configuration, so it is built with the empty
     * NoneFeatureConfiguration codec.
     */
    public static final DeferredHolder<Feature<?>, Feature<NoneFeatureConfiguration>> POLYMETAL_GRAVEL = FEATURES.register("polymetal_gravel", () -> new PolymetalGravelFeature(NoneFeatureConfiguration.CODEC));

    private ModFeatures() {}

    public static void register(IEventBus modBus) {
        FEATURES.register(modBus);
    }
}
