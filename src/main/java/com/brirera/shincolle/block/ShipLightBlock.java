/*
 * Declares a replaceable, collisionless block with light level 15, no loot, no outline and no
 * model. The WATERLOGGED property decides whether it reports a water source. A server-only ticker
 * hands each tick to the block entity, which decides when the block goes away.
 */
package com.brirera.shincolle.block;

import com.brirera.shincolle.blockentity.ShipLightBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The invisible full-light block a ship leaves above itself; it keeps the water it replaced and
 * lapses through its block entity.
 */
public final class ShipLightBlock extends Block implements EntityBlock {
	public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

	public ShipLightBlock() {
		// Because it is replaceable, other blocks can be placed straight into it. noLootTable
		// means breaking it drops nothing.
		super(BlockBehaviour.Properties.of().replaceable().noCollission().noLootTable().lightLevel(state -> 15));
		// The default state is dry. No placement override exists here, so whatever places this
		// block must set WATERLOGGED itself to keep water.
		registerDefaultState(defaultBlockState().setValue(WATERLOGGED, false));
	}

	@Override
	public void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(WATERLOGGED);
	}

	@Override
	public FluidState getFluidState(final BlockState state) {
		// When waterlogged it reports a still water source, not flowing water, so the space still
		// acts as water. Otherwise the superclass fluid state is used.
		return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
	}

	@Override
	public VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos,
			final CollisionContext context) {
		// An empty outline shape means the crosshair cannot target or select this block.
		return Shapes.empty();
	}

	@Override
	public RenderShape getRenderShape(final BlockState state) {
		return RenderShape.INVISIBLE;
	}

	@Override
	public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		return new ShipLightBlockEntity(pos, state);
	}

	@Override
	@Nullable
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
			final BlockEntityType<T> type) {
		// The client gets no ticker, so only the server decides when the light expires.
		return level.isClientSide ? null : (tickLevel, pos, tickState, entity) -> ShipLightBlockEntity.serverTick(
				tickLevel, pos, tickState, (ShipLightBlockEntity) entity);
	}
}
