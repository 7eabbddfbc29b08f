/*
 * Declares two item data component types through a deferred register: fluid content for tanks and
 * an integer energy value for drums. Each type has a persistent codec for saving and a stream
 * codec for network sync. Both holders stay unbound until register attaches the register to the
 * mod event bus.
 */
package com.brirera.shincolle.init;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Item data components: the fluid in a ship tank and the energy in a drum. Both are saved and synced. */
public final class ModDataComponents {
    private static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(BuiltInRegistries.DATA_COMPONENT_TYPE, "shincolle");

    /**
     * Reuses SimpleFluidContent's own codecs for disk and for the network.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<SimpleFluidContent>> TANK_FLUID =
            COMPONENTS.register("tank_fluid", () -> DataComponentType.<SimpleFluidContent>builder()
                    .persistent(SimpleFluidContent.CODEC).networkSynchronized(SimpleFluidContent.STREAM_CODEC).build());
    /**
     * Energy is saved as a plain int and sent as a variable-length int, so small values take fewer
     * bytes on the wire.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> DRUM_ENERGY =
            COMPONENTS.register("drum_energy", () -> DataComponentType.<Integer>builder()
                    .persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT).build());

    private ModDataComponents() {}

    public static void register(IEventBus modBus) {
        COMPONENTS.register(modBus);
    }
}
