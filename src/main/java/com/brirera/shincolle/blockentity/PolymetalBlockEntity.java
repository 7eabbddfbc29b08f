/*
 * Binds the shared shipyard-part behaviour to the POLYMETAL_BLOCK block entity type and adds no
 * state or logic of its own.
 */
package com.brirera.shincolle.blockentity;

import com.brirera.shincolle.init.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class PolymetalBlockEntity extends ShipyardPartBlockEntity
{
    public PolymetalBlockEntity(BlockPos pos, BlockState state)
    {
        super(ModBlockEntities.POLYMETAL_BLOCK.get(), pos, state);
    }
}
