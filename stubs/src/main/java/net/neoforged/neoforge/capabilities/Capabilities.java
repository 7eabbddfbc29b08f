// Stand-in for the NeoForge API: the built-in capabilities (items, fluids, energy).
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Each kind reuses one name for its block, entity and item forms. The forms stay apart because
 * each capability class interns names in its own table.
 */
public final class Capabilities {
    private Capabilities() {}

    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("neoforge", path); }

    public static final class EnergyStorage {
        public static final BlockCapability<net.neoforged.neoforge.energy.IEnergyStorage, Direction> BLOCK = BlockCapability.createSided(id("energy"), net.neoforged.neoforge.energy.IEnergyStorage.class);
        public static final EntityCapability<net.neoforged.neoforge.energy.IEnergyStorage, Direction> ENTITY = EntityCapability.createSided(id("energy"), net.neoforged.neoforge.energy.IEnergyStorage.class);
        public static final ItemCapability<net.neoforged.neoforge.energy.IEnergyStorage, Void> ITEM = ItemCapability.createVoid(id("energy"), net.neoforged.neoforge.energy.IEnergyStorage.class);

        private EnergyStorage() {}
    }

    public static final class FluidHandler {
        public static final BlockCapability<IFluidHandler, Direction> BLOCK = BlockCapability.createSided(id("fluid_handler"), IFluidHandler.class);
        public static final EntityCapability<IFluidHandler, Direction> ENTITY = EntityCapability.createSided(id("fluid_handler"), IFluidHandler.class);
        public static final ItemCapability<IFluidHandlerItem, Void> ITEM = ItemCapability.createVoid(id("fluid_handler"), IFluidHandlerItem.class);

        private FluidHandler() {}
    }

    public static final class ItemHandler {
        public static final BlockCapability<IItemHandler, Direction> BLOCK = BlockCapability.createSided(id("item_handler"), IItemHandler.class);
        public static final EntityCapability<IItemHandler, Void> ENTITY = EntityCapability.createVoid(id("item_handler"), IItemHandler.class);
        public static final EntityCapability<IItemHandler, Direction> ENTITY_AUTOMATION = EntityCapability.createSided(id("item_handler_automation"), IItemHandler.class);
        public static final ItemCapability<IItemHandler, Void> ITEM = ItemCapability.createVoid(id("item_handler"), IItemHandler.class);

        private ItemHandler() {}
    }
}
