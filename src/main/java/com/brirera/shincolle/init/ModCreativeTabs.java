/*
 * Defines one creative tab through a deferred register whose holder binds only after register
 * hooks it to the mod bus. The tab takes its icon from the grudge item and, when displayed, lists
 * each entry that ModItems.entries() yields.
 */
package com.brirera.shincolle.init;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's creative tab, listing every item ModItems registers in registration order. */
public final class ModCreativeTabs {
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(BuiltInRegistries.CREATIVE_MODE_TAB, "shincolle");

    /**
     * The builder runs only when the register fires, and the icon and item list are suppliers
     * evaluated later, so the ModItems holders are resolved lazily rather than at class load.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> SHINCOLLE = TABS.register("shincolle",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.shincolle"))
                    .icon(() -> new ItemStack(ModItems.GRUDGE.get()))
                    .displayItems((parameters, output) -> ModItems.entries().forEach(item -> output.accept(item.get())))
                    .build());

    private ModCreativeTabs() {}

    public static void register(IEventBus modBus) {
        TABS.register(modBus);
    }
}
