package com.brirera.shincolle.init;

import com.brirera.shincolle.compat.LegacyRL;
import com.brirera.shincolle.tileentity.TileEntityCrane;
import com.brirera.shincolle.tileentity.TileEntityDesk;
import com.brirera.shincolle.tileentity.TileEntityFloodlight;
import com.brirera.shincolle.tileentity.TileEntityLightBlock;
import com.brirera.shincolle.tileentity.TileEntitySmallShipyard;
import com.brirera.shincolle.tileentity.TileEntityVolCore;
import com.brirera.shincolle.tileentity.TileEntityWaypoint;
import com.brirera.shincolle.tileentity.TileMultiGrudgeHeavy;
import com.brirera.shincolle.tileentity.TileMultiPolymetal;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Block entity types for the mod's blocks. Each field is null until init() has run.
 */
public class ModTileEntities {
    public static BlockEntityType<TileEntityCrane> CRANE;
    public static BlockEntityType<TileEntityDesk> DESK;
    public static BlockEntityType<TileEntityLightBlock> LIGHT;
    public static BlockEntityType<TileEntitySmallShipyard> SMALL_SHIPYARD;
    public static BlockEntityType<TileEntityVolCore> VOL_CORE;
    public static BlockEntityType<TileEntityWaypoint> WAYPOINT;
    public static BlockEntityType<TileMultiGrudgeHeavy> GRUDGE_HEAVY;
    public static BlockEntityType<TileMultiPolymetal> POLYMETAL;
    public static BlockEntityType<TileEntityFloodlight> FLOODLIGHT;

    /**
     * Must run after ModBlocks is set up. A block that is still null makes Set.of throw a
     * NullPointerException.
     */
    public static void init() {
        CRANE = reg("tileentitycrane", TileEntityCrane::new, ModBlocks.BlockCrane);
        DESK = reg("tileentitydesk", TileEntityDesk::new, ModBlocks.BlockDesk);
        // One type is shared by both light blocks. Passing the same block twice would make Set.of
        // throw.
        LIGHT = reg("tileentitylightblock", TileEntityLightBlock::new, ModBlocks.BlockLightAir, ModBlocks.BlockLightLiquid);
        SMALL_SHIPYARD = reg("tileentitysmallshipyard", TileEntitySmallShipyard::new, ModBlocks.BlockSmallShipyard);
        VOL_CORE = reg("tileentityvolcore", TileEntityVolCore::new, ModBlocks.BlockVolCore);
        WAYPOINT = reg("tileentitywaypoint", TileEntityWaypoint::new, ModBlocks.BlockWaypoint);
        // The string is the registered id and differs from the field name. The field can be
        // renamed without changing the id, but changing the string changes the id.
        GRUDGE_HEAVY = reg("tilemultilargeshipyard", TileMultiGrudgeHeavy::new, ModBlocks.BlockGrudgeHeavy);
        POLYMETAL = reg("tilemultipolymetal", TileMultiPolymetal::new, ModBlocks.BlockPolymetal);
        FLOODLIGHT = reg("tileentityfloodlight", TileEntityFloodlight::new, ModBlocks.BlockFloodlight);
    }

    /**
     * Each block passed here is one the returned type is declared valid for.
     */
    private static <T extends BlockEntity> BlockEntityType<T> reg(String name, BlockEntityType.BlockEntitySupplier<T> factory, Block... blocks) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, LegacyRL.of("shincolle", name),
                new BlockEntityType<>(factory, Set.of(blocks)));
    }
}
