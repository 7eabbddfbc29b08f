package com.brirera.shincolle.init;

import com.brirera.shincolle.compat.LegacyRL;
import com.brirera.shincolle.tileentity.TileEntityFloodlight;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Block entity types of the legacy-only blocks (the others are in ModBlockEntities). Each field is
 * null until init() has run.
 */
public class ModTileEntities {
    public static BlockEntityType<TileEntityFloodlight> FLOODLIGHT;

    /**
     * Must run after ModLegacyBlocks.init(). A block that is still null makes Set.of throw a
     * NullPointerException.
     */
    public static void init() {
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
