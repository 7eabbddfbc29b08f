/*
 * Places a desk turned toward its placer and leaves all drawing to its block entity's renderer. A
 * server-side click sends the player's team data and then opens the desk menu, with extra data
 * written for the client.
 */
package com.brirera.shincolle.block;

import com.brirera.shincolle.blockentity.AdmiralDeskBlockEntity;
import com.brirera.shincolle.menu.AdmiralDeskMenu;
import com.brirera.shincolle.team.TeamSync;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/** The admiral desk: faces its placer, is drawn by its renderer and opens the desk menu. */
public final class AdmiralDeskBlock extends Block implements EntityBlock {
	public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

	public AdmiralDeskBlock() {
		// noOcclusion keeps neighbouring block faces drawn, since the desk is not a full opaque
		// cube.
		super(BlockBehaviour.Properties.of().strength(2.5F).noOcclusion());
	}

	@Override
	public void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING);
	}

	@Override
	public BlockState getStateForPlacement(final BlockPlaceContext context) {
		// The desk faces the opposite of the placer's facing, so its front turns toward the
		// player. Example: a player looking north places a desk facing south.
		return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
	}

	@Override
	public RenderShape getRenderShape(final BlockState state) {
		// INVISIBLE means no block model is drawn, so the only visuals come from the block entity
		// renderer.
		return RenderShape.INVISIBLE;
	}

	@Override
	public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		return new AdmiralDeskBlockEntity(pos, state);
	}

	/** Team data goes out first; the client menu reads position, portable flag and function. */
	@Override
	public InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
			final Player player, final BlockHitResult hit) {
		// Only the server sends data and opens the menu. The client just reports success.
		if (player instanceof ServerPlayer serverPlayer) {
			TeamSync.sendTo(serverPlayer);
			serverPlayer.openMenu(new SimpleMenuProvider((id, inventory, opener) -> new AdmiralDeskMenu(id, inventory, pos),
					Component.translatable("block.shincolle.admiral_desk")), buffer -> {
						buffer.writeBlockPos(pos);
						// This block always writes false and 0, so a desk opened here is never
						// portable and always uses function 0.
						buffer.writeBoolean(false);
						buffer.writeVarInt(0);
					});
		}
		// sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
		// server.
		return InteractionResult.sidedSuccess(level.isClientSide);
	}
}
