/*
 * Places a crane whose block entity ticks only on the server and records the placing player as its
 * owner. Clicks open the crane menu only for players the block entity allows. The same block
 * entity's resources also set the redstone level the block puts out.
 */
package com.brirera.shincolle.block;

import com.brirera.shincolle.blockentity.CraneBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** The crane: owned by its placer, opened by those who may use it, and a redstone source. */
public final class CraneBlock extends Block implements EntityBlock {
	public CraneBlock() {
		super(BlockBehaviour.Properties.of().strength(3.0F).noOcclusion());
	}

	@Override
	public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		return new CraneBlockEntity(pos, state);
	}

	@Override
	@Nullable
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
			final BlockEntityType<T> type) {
		// On the client no ticker is returned, so the crane block entity never ticks there.
		return level.isClientSide ? null : (tickLevel, pos, tickState, entity) -> CraneBlockEntity.serverTick(
				tickLevel, pos, tickState, (CraneBlockEntity) entity);
	}

	@Override
	public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state,
			@Nullable final LivingEntity placer, final ItemStack stack) {
		// The owner is set only on the server, and only when a Player places the block. A
		// non-player placer leaves the owner unset.
		if (!level.isClientSide && placer instanceof Player player
				&& level.getBlockEntity(pos) instanceof CraneBlockEntity crane) {
			crane.setOwner(player.getUUID());
		}
	}

	/** Anyone else's click is taken but changes nothing. */
	@Override
	public InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
			final Player player, final BlockHitResult hit) {
		if (!level.isClientSide && level.getBlockEntity(pos) instanceof CraneBlockEntity crane
				&& crane.isUsableBy(player)) {
			// The extra buffer carries the block position, which the client uses to find the crane
			// for its menu.
			player.openMenu(crane, buffer -> buffer.writeBlockPos(pos));
		}
		return InteractionResult.sidedSuccess(level.isClientSide);
	}

	@Override
	public boolean isSignalSource(final BlockState state) {
		// Returning true makes redstone neighbours ask getSignal for this block's power.
		return true;
	}

	@Override
	public int getSignal(final BlockState state, final BlockGetter level, final BlockPos pos, final Direction side) {
		// The side is ignored, so the same strength goes out on every face. With no crane block
		// entity at the position the signal is 0.
		return level.getBlockEntity(pos) instanceof CraneBlockEntity crane ? crane.resources().signal() : 0;
	}
}
