package com.brirera.shincolle.blockentity;

import com.brirera.shincolle.block.AdmiralDeskBlock;
import com.brirera.shincolle.init.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity of the admiral desk; it holds no state of its own.
 */
public final class AdmiralDeskBlockEntity extends BlockEntity {

	public AdmiralDeskBlockEntity(final BlockPos pos, final BlockState state) {
		// The cast passes the registered type to the constructor whatever its generic parameter.
		super((BlockEntityType<?>) ModBlockEntities.ADMIRAL_DESK.get(), pos, state);
	}

	/** The legacy metadata the desk model is turned by: the facing's 3D data value (north 2 .. east 5). */
	public int getRenderMetadata() {
		return getBlockState().getValue(AdmiralDeskBlock.FACING).get3DDataValue();
	}
}
