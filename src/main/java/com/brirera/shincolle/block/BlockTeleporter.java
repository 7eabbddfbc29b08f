/*
 * A teleporter block whose main-hand use on the server asks Teleporter.measure for a pad at this
 * position. A missing pad sends a gold info message. A found pad sends its size in green, and a
 * player who also has a machine remote then gets the remote hangar through Hangar.openRemote.
 */
package com.brirera.shincolle.block;

import com.brirera.shincolle.compat.LegacyBlockSetup;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.story.Hangar;
import com.brirera.shincolle.story.Teleporter;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Teleporter block. Right-clicking it measures the pad around it and reports its size;
 * a player carrying a machine remote then gets the remote hangar view.
 */
public class BlockTeleporter extends BasicBlock
{
	public static final String NAME = "BlockTeleporter";

	public BlockTeleporter()
	{
		super(LegacyBlockSetup.copy(Blocks.IRON_BLOCK)
				.strength(5, 1200).lightLevel((s) -> 10));
		setUnlocalizedName(NAME);
		setRegistryName(NAME);
	}

	@Override
	public InteractionResult use(BlockState state, Level level, BlockPos pos, Player player,
			InteractionHand hand, BlockHitResult hit)
	{
		// All four checks must hold: server side, main hand, and a server level and server player,
		// which measure and openRemote need.
		if (!level.isClientSide() && hand == InteractionHand.MAIN_HAND
				&& level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
			Teleporter.Pad pad = Teleporter.measure(sl, pos);

			// A null pad means no valid pad here; the player gets only the info message, and the
			// remote is not checked.
			if (pad == null) {
				sp.sendSystemMessage(Component.translatable("chat.shincolle:teleporter.info")
						.withStyle(ChatFormatting.GOLD));
				return InteractionResult.SUCCESS;
			}

			// The size is passed twice as both message arguments, for a square pad reported as
			// size by size.
			sp.sendSystemMessage(Component.translatable("chat.shincolle:teleporter.ok",
					pad.size(), pad.size()).withStyle(ChatFormatting.GREEN));

			// carrying a machine remote opens the remote hangar view
			if (sp.getInventory().countItem(ModItems.MachineRemote) > 0) {
				Hangar.openRemote(sp);
			}
		}

		// Success is returned on every path, including client and off-hand clicks that do nothing.
		return InteractionResult.SUCCESS;
	}

}
