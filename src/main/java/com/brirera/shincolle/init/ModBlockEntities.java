/*
 * Registers the mod's block entity types under the "shincolle" namespace through a deferred
 * register, each type pairing a block entity constructor with one block from ModBlocks. None of
 * the holders below is bound at class load. They resolve only after register attaches the deferred
 * register to the mod event bus and the block entity type registry event runs; calling get() on a
 * holder before then fails.
 */
package com.brirera.shincolle.init;

import com.brirera.shincolle.blockentity.AdmiralDeskBlockEntity;
import com.brirera.shincolle.blockentity.CraneBlockEntity;
import com.brirera.shincolle.blockentity.LargeShipyardBlockEntity;
import com.brirera.shincolle.blockentity.PolymetalBlockEntity;
import com.brirera.shincolle.blockentity.ShipLightBlockEntity;
import com.brirera.shincolle.blockentity.SmallShipyardBlockEntity;
import com.brirera.shincolle.blockentity.VolcanoCoreBlockEntity;
import com.brirera.shincolle.blockentity.WaypointBlockEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    private ModBlockEntities() {}

    /**
     * Every entry is stored under the "shincolle" namespace, so the "small_shipyard" entry below
     * gets the id shincolle:small_shipyard.
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "shincolle");

    /**
     * Builder.of takes the factory used to create a fresh entity for a position and state, plus
     * the blocks allowed to host that entity. build(null) supplies no data-fixer type. The lambda
     * runs only during registration, which is why ModBlocks.SMALL_SHIPYARD.get() is read there
     * rather than when this class loads, before the block holder is bound.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SmallShipyardBlockEntity>>
            SMALL_SHIPYARD = BLOCK_ENTITIES.register("small_shipyard",
                    () -> BlockEntityType.Builder.of(SmallShipyardBlockEntity::new,
                            ModBlocks.SMALL_SHIPYARD.get()).build(null));
    /**
     * The same deferred pattern holds here and for every holder below: one factory, one host
     * block, no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WaypointBlockEntity>>
            WAYPOINT = BLOCK_ENTITIES.register("waypoint",
                    () -> BlockEntityType.Builder.of(WaypointBlockEntity::new,
                            ModBlocks.WAYPOINT.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AdmiralDeskBlockEntity>>
            ADMIRAL_DESK = BLOCK_ENTITIES.register("admiral_desk",
                    () -> BlockEntityType.Builder.of(AdmiralDeskBlockEntity::new,
                            ModBlocks.ADMIRAL_DESK.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CraneBlockEntity>>
            CRANE = BLOCK_ENTITIES.register("crane",
                    () -> BlockEntityType.Builder.of(CraneBlockEntity::new,
                            ModBlocks.CRANE.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LargeShipyardBlockEntity>>
            LARGE_SHIPYARD = BLOCK_ENTITIES.register("large_shipyard",
                    () -> BlockEntityType.Builder.of(LargeShipyardBlockEntity::new,
                            ModBlocks.COMPRESSED_GRUDGE_BLOCK.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PolymetalBlockEntity>>
            POLYMETAL_BLOCK = BLOCK_ENTITIES.register("polymetal_block",
                    () -> BlockEntityType.Builder.of(PolymetalBlockEntity::new,
                            ModBlocks.POLYMETAL_BLOCK.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShipLightBlockEntity>>
            SHIP_LIGHT = BLOCK_ENTITIES.register("ship_light",
                    () -> BlockEntityType.Builder.of(ShipLightBlockEntity::new,
                            ModBlocks.SHIP_LIGHT.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VolcanoCoreBlockEntity>>
            VOLCANO_CORE = BLOCK_ENTITIES.register("volcano_core",
                    () -> BlockEntityType.Builder.of(VolcanoCoreBlockEntity::new,
                            ModBlocks.VOLCANO_CORE.get()).build(null));

    /**
     * Must run while the mod is being constructed, before registry events fire. If it is skipped,
     * every holder in this class stays unbound.
     */
    public static void register(IEventBus modBus) {
        BLOCK_ENTITIES.register(modBus);
    }
}
