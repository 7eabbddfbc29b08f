/*
 * A thin flight-station block that sends right-clicks to the story systems. On the server, a
 * player in a faction who is outside the area of their own finished base claims the station as an
 * airway through Airways.claim. In every other case the player gets a message saying whether
 * Projects.runway finds a runway at this position.
 */
package com.brirera.shincolle.block;

import com.brirera.shincolle.compat.LegacyBlockSetup;
import com.brirera.shincolle.story.Airways;
import com.brirera.shincolle.story.BaseWorks;
import com.brirera.shincolle.story.Home;
import com.brirera.shincolle.story.Projects;
import com.brirera.shincolle.utility.FactionHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The flight station. Outside the player's own base, a player in a faction claims it as
 * an airway; otherwise it reports whether a runway is found here.
 */
public class BlockFlightStation extends BasicBlock
{
	public static final String NAME = "BlockFlightStation";
	/**
	 * The outline box is 10 by 10 pixels, centred, and a full block tall.
	 */
	private static final VoxelShape SHAPE = Block.box(3, 0, 3, 13, 16, 13);

	public BlockFlightStation()
	{
		// noOcclusion stops the thin shape from hiding the faces of the blocks next to it.
		super(LegacyBlockSetup.copy(Blocks.IRON_BLOCK).strength(5, 6).noOcclusion());
		setUnlocalizedName(NAME);
		setRegistryName(NAME);
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx)
	{
		return SHAPE;
	}

	@Override
	public InteractionResult use(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit)
	{
		if (!level.isClientSide() && hand == InteractionHand.MAIN_HAND) {
			if (player instanceof ServerPlayer sp) {
				// inside the area of the player's own finished base?
				Home.Plot plot = Home.plot(sp);
				// The player is "in base" only when their plot exists, is built, and lies within
				// BaseWorks.area(plot) + 16 blocks of its centre. Squared distances are compared,
				// so an area of 32 gives a radius of 48 and a limit of 2304.
				boolean op = plot != null && plot.stage == Home.BUILT
						&& plot.center().distSqr(pos)
						< Math.pow(BaseWorks.area(plot) + 16, 2);
				// A player inside their own base, or one with no faction, is not allowed to claim
				// and falls through to the runway report.
				if (!op && FactionHelper.faction(sp) != FactionHelper.NONE) {
					Airways.claim(sp, pos);
					return InteractionResult.SUCCESS;
				}
			}
			// Here a non-null runway from Projects picks the green "ok" message; otherwise the
			// gold info message is shown.
			boolean end = level instanceof ServerLevel sl
					&& Projects.runway(sl, pos) != null;
			player.sendSystemMessage(Component.translatable(end
					? "chat.shincolle:airfield.ok" : "chat.shincolle:airfield.info")
					.withStyle(end ? ChatFormatting.GREEN : ChatFormatting.GOLD));
			return InteractionResult.SUCCESS;
		}

		// Client-side and off-hand clicks also report success without doing anything.
		return InteractionResult.SUCCESS;
	}

}
