package com.brirera.shincolle.block;

import com.brirera.shincolle.blockentity.WaypointBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.pathfinder.PathComputationType;

import org.jetbrains.annotations.Nullable;

/**
 * An invisible, non-solid block that carries waypoint state in its block entity.
 * <p>
 * Breaking the block is allowed only for the owner (the player who placed it,
 * recorded as an owner UUID on the block entity) or an operator, enforced via the
 * {@link #getDestroyProgress} / {@link #canEntityDestroy} hooks.
 */
public final class WaypointBlock extends BaseEntityBlock {

	public WaypointBlock() {
		// Zero hardness lets permitted players break it instantly. The huge resistance keeps
		// explosions from removing it.
		super(BlockBehaviour.Properties.of()
				.mapColor(MapColor.METAL)
				.strength(0.0F, 3_600_000.0F)
				.noCollission()
				.noOcclusion());
	}

	@Override
	public RenderShape getRenderShape(final BlockState state) {
		return RenderShape.INVISIBLE;
	}

	@Override
	public boolean isPathfindable(final BlockState state, final PathComputationType type) {
		// Mobs may always path through it, since it has no collision.
		return true;
	}

	@Override
	public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		return new WaypointBlockEntity(pos, state);
	}

	/**
	 * Mining progress: a player who can't break this (not op, not owner) gets 0%.
	 */
	@Override
	public float getDestroyProgress(final BlockState state, final Player player,
			final BlockGetter level, final BlockPos pos) {
		// Permission level 2 means operator. Returning 0 means mining never progresses, and this
		// also applies when the waypoint block entity is missing.
		if (!player.hasPermissions(2)
				&& !(level.getBlockEntity(pos) instanceof WaypointBlockEntity waypoint
						&& waypoint.isOwnedBy(player.getUUID()))) {
			return 0.0F;
		}
		return super.getDestroyProgress(state, player, level, pos);
	}

	/** Only an operator or the owning player may destroy the block. */
	@Override
	public boolean canEntityDestroy(final BlockState state, final BlockGetter level,
			final BlockPos pos, final Entity entity) {
		// Non-player entities can never destroy it.
		return entity instanceof Player player
				&& (player.hasPermissions(2)
						|| level.getBlockEntity(pos) instanceof WaypointBlockEntity waypoint
								&& waypoint.isOwnedBy(player.getUUID()));
	}

	/** Records the placing player as the owner. */
	@Override
	public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state,
			@Nullable final LivingEntity placer, final ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		// The owner is recorded only on the server and only when a player placed it.
		if (!level.isClientSide && placer instanceof Player player
				&& level.getBlockEntity(pos) instanceof WaypointBlockEntity waypoint) {
			waypoint.setOwner(player.getUUID());
		}
	}

	/**
	 * The block has no configurable properties, so the codec just builds a default instance.
	 */
	public static final MapCodec<WaypointBlock> CODEC = MapCodec.unit(WaypointBlock::new);

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}
}
