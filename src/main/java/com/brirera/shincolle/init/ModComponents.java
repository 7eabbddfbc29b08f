/*
 * Registers one integer item component, shincolle:meta, saved with an int codec and synced as a
 * var-int.
 */
package com.brirera.shincolle.init;

import com.brirera.shincolle.compat.LegacyRL;
import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;

/** Legacy item data components: the metadata of items that take no damage (shincolle:meta). */
public final class ModComponents {
    /**
     * Registered directly into the vanilla registry when this class initialises rather than
     * through a DeferredRegister, so the class must load while that registry still accepts
     * entries.
     */
    public static final DataComponentType<Integer> META = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            LegacyRL.of("shincolle", "meta"), DataComponentType.<Integer>builder()
                    .persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT).build());

    private ModComponents() {}
}
