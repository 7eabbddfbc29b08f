/*
 * Exposes the mod's block entities and items to NeoForge's capability lookup, so pipes, cables and
 * other mods can reach their inventories, tanks and energy buffers. Each block registration maps a
 * block entity type to a lambda that asks the entity for its handler when a neighbour queries it.
 * Items are handled in one pass over every entry in ModItems, attaching fluid or energy handlers
 * according to the item's class. register must receive the RegisterCapabilitiesEvent, and the
 * block entity and item holders must already be bound when it runs.
 */
package com.brirera.shincolle.init;

import com.brirera.shincolle.blockentity.CraneBlockEntity;
import com.brirera.shincolle.blockentity.LargeShipyardBlockEntity;
import com.brirera.shincolle.blockentity.PolymetalBlockEntity;
import com.brirera.shincolle.blockentity.SmallShipyardBlockEntity;
import com.brirera.shincolle.blockentity.VolcanoCoreBlockEntity;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.item.LegacySupportEquipmentItem;
import com.brirera.shincolle.item.ShipTankItem;

import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.fluids.capability.templates.FluidHandlerItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class ModCapabilities {
    private ModCapabilities() {}

    public static void register(RegisterCapabilitiesEvent event) {
        // Here the side argument is ignored, so every face of the small shipyard returns the same
        // item handler; the crane below is the only registration that passes side on.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK,
                (BlockEntityType<SmallShipyardBlockEntity>) ModBlockEntities.SMALL_SHIPYARD.get(),
                (SmallShipyardBlockEntity entity, Direction side) -> (IItemHandler) entity.itemCapability());
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK,
                (BlockEntityType<LargeShipyardBlockEntity>) ModBlockEntities.LARGE_SHIPYARD.get(),
                (LargeShipyardBlockEntity entity, Direction side) -> (IItemHandler) entity.itemCapability());
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK,
                (BlockEntityType<LargeShipyardBlockEntity>) ModBlockEntities.LARGE_SHIPYARD.get(),
                (LargeShipyardBlockEntity entity, Direction side) -> (IFluidHandler) entity.fluidCapability());
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK,
                (BlockEntityType<PolymetalBlockEntity>) ModBlockEntities.POLYMETAL_BLOCK.get(),
                (PolymetalBlockEntity entity, Direction side) -> {
            // A polymetal block has no storage of its own and forwards queries to the large
            // shipyard it belongs to; with no master it returns null, which the capability system
            // treats as "no handler on this block".
            LargeShipyardBlockEntity master = entity.master();
            return master == null ? null : (IItemHandler) master.itemCapability();
        });
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK,
                (BlockEntityType<PolymetalBlockEntity>) ModBlockEntities.POLYMETAL_BLOCK.get(),
                (PolymetalBlockEntity entity, Direction side) -> {
            LargeShipyardBlockEntity master = entity.master();
            return master == null ? null : (IFluidHandler) master.fluidCapability();
        });
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK,
                (BlockEntityType<VolcanoCoreBlockEntity>) ModBlockEntities.VOLCANO_CORE.get(),
                (VolcanoCoreBlockEntity entity, Direction side) -> (IItemHandler) entity.itemCapability());
        // Unlike the other blocks, the crane gets the queried side, so its fluid and energy
        // handlers can differ or be absent per face.
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK,
                (BlockEntityType<CraneBlockEntity>) ModBlockEntities.CRANE.get(),
                (CraneBlockEntity entity, Direction side) -> (IFluidHandler) entity.fluidCapability(side));
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK,
                (BlockEntityType<CraneBlockEntity>) ModBlockEntities.CRANE.get(),
                (CraneBlockEntity entity, Direction side) -> (IEnergyStorage) entity.energyCapability(side));
        // holder.get() resolves each item, so the item registry must be populated before this loop
        // runs; items that are neither tanks nor the empty drum get no item capability here.
        for (DeferredHolder<Item, ? extends Item> holder : ModItems.entries()) {
            Item item = holder.get();
            if (item instanceof ShipTankItem tank) {
                // A new FluidHandlerItemStack is built per query and keeps its fluid in the
                // TANK_FLUID data component of the stack, so the contents live on the item itself;
                // capacity comes from the tank's size, so different tank items hold different
                // amounts.
                event.registerItem(Capabilities.FluidHandler.ITEM, (ItemStack stack, Void context) -> (IFluidHandlerItem) new FluidHandlerItemStack(
                    ModDataComponents.TANK_FLUID, stack, tank.size().capacity()), new ItemLike[]{item});
            } else if (item instanceof LegacySupportEquipmentItem supportEquipment
                    && supportEquipment.definition() == LegacySupportEquipment.EMPTY_DRUM) {
                // Only the support equipment item whose definition is EMPTY_DRUM is given an
                // energy capability; other LegacySupportEquipmentItem instances fall through with
                // none.
                event.registerItem(Capabilities.EnergyStorage.ITEM, (ItemStack stack, Void context) -> (IEnergyStorage) LegacySupportEquipmentItem.energyStorage(stack), new ItemLike[]{item});
            }
        }
    }
}
