/*
 * A faction command post block whose state stores one of two faction values, which sets its light
 * level and the faction named when a player right-clicks it. On random ticks the server may spawn
 * a captain of that faction on or beside the post, using standAt and free to find two blocks of
 * open space. The spawn happens only when a player is nearby and no live captain is close. The
 * static find helper scans a box of blocks around a position and returns the nearest post.
 */
package com.brirera.shincolle.block;

import com.brirera.shincolle.compat.LegacyBlockSetup;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.OriginalsHelper;
import com.brirera.shincolle.worldgen.Spawns;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A faction command post. Right-clicking it names the faction. While a player is near,
 * a captain of that faction now and then appears at the post, if none is around already.
 */
public class BlockCommandPost extends BasicBlock
{
	public static final String NAME = "BlockCommandPost";
	/**
	 * Only two values are kept: 0 for the abyssal faction and 1 for every other faction, as mapped
	 * by of.
	 */
	public static final net.minecraft.world.level.block.state.properties.IntegerProperty FACTION =
			net.minecraft.world.level.block.state.properties.IntegerProperty.create("faction", 0, 1);

	public BlockCommandPost()
	{
		// Light depends on the faction value: 10 for state 0 and 7 for state 1. randomTicks is
		// needed for randomTick to be called at all.
		super(LegacyBlockSetup.copy(net.minecraft.world.level.block.Blocks.LODESTONE).strength(50, 1200).randomTicks()
				.lightLevel((state) -> state.getValue(FACTION) == 0 ? 10 : 7));
		setUnlocalizedName(NAME);
		setRegistryName(NAME);
		// The default state is the non-abyssal value 1, so a post placed without of gets that
		// faction.
		registerDefaultState(stateDefinition.any().setValue(FACTION, 1));
	}

	/** the post state for a faction: 0 stays 0, anything else becomes 1 */
	public static BlockState of(int fid)
	{
		return ModBlocks.BlockCommandPost.defaultBlockState().setValue(FACTION, fid == FactionHelper.ABYSSAL ? 0 : 1);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b)
	{
		b.add(FACTION);
	}

	@Override
	public InteractionResult use(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit)
	{
		// The message is sent once, on the server and for the main hand; the call still reports
		// success on the client and for the off hand.
		if (!level.isClientSide() && hand == InteractionHand.MAIN_HAND) {
			player.sendSystemMessage(Component.translatable(
					"chat.shincolle:post.info", FactionHelper.factionName(state.getValue(FACTION)))
					.withStyle(ChatFormatting.GOLD));
		}

		return InteractionResult.SUCCESS;
	}

	/** now and then, a captain appears at the post */
	@Override
	public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource r)
	{
		// Each random tick has a 1 in 6 chance of going on to the checks below.
		if (r.nextInt(6) != 0) return;
		// only when a player is near
		if (level.getNearestPlayer(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 48, false) == null) return;
		// not while a captain is already here
		List<PlayableShipEntity> captains = level.getEntitiesOfClass(PlayableShipEntity.class, new AABB(pos).inflate(24),
				(s) -> s.isAlive() && s.isCaptain());
		// The captain search is a box 24 blocks out from the post, and only live captains count,
		// so a dead one does not block a new spawn.
		if (!captains.isEmpty()) return;

		BlockPos at = standAt(level, pos);
		if (at == null) return;

		// The captain is centred on the chosen block. The faction value passed is the post's state
		// value, 0 or 1, not the original faction id.
		PlayableShipEntity c = Spawns.captain(level, state.getValue(FACTION), at.getX() + 0.5, at.getY(),
				at.getZ() + 0.5, 180, r.nextLong(), 0, 30, 0);
		// If the spawn fails, no beam is shown and no message is sent.
		if (c == null) return;
		OriginalsHelper.lightBeam(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, true);
		// The announcement goes to every player in a 48-block box around the post, which reaches
		// the corners further out than the 48-block nearest-player check above.
		for (Player p : level.getEntitiesOfClass(Player.class, new AABB(pos).inflate(48))) {
			p.sendSystemMessage(Component.translatable("chat.shincolle:post.arrived", c.getDisplayName())
					.withStyle(ChatFormatting.AQUA));
		}
	}

	/** where the captain stands: the block above if free, else a free neighbour with ground below */
	public static BlockPos standAt(ServerLevel level, BlockPos pos)
	{
		// The spot on top needs no ground check because the post itself is below it.
		if (free(level, pos.above())) return pos.above();
		// Neighbours are tried in the fixed horizontal order and the first one that fits wins;
		// null means the post is boxed in.
		for (Direction d : Direction.Plane.HORIZONTAL) {
			BlockPos p = pos.relative(d);
			if (free(level, p) && !level.getBlockState(p.below()).isAir()) return p;
		}
		return null;
	}

	private static boolean free(ServerLevel level, BlockPos p)
	{
		// Both the block and the one above must have no collision shape, giving a two-block-tall
		// space.
		return level.getBlockState(p).getCollisionShape(level, p).isEmpty()
				&& level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty();
	}

	/** the nearest post around `near`, if any */
	public static BlockPos find(net.minecraft.world.level.Level level, BlockPos near, int r)
	{
		// A null centre yields null, the same as finding no post.
		if (near == null) return null;

		BlockPos best = null;
		double bd = Double.MAX_VALUE;
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		// The scan covers 9 layers and a square of side 2r+1, so r = 16 reads 9 × 33 × 33 = 9801
		// blocks. A negative r runs no iterations and returns null.
		for (int dy = -4; dy <= 4; dy++)
			for (int dx = -r; dx <= r; dx++)
				for (int dz = -r; dz <= r; dz++) {
					m.set(near.getX() + dx, near.getY() + dy, near.getZ() + dz);
					if (level.getBlockState(m).getBlock() instanceof BlockCommandPost) {
						double d = m.distSqr(near);
						// With strict less-than, the first post found in scan order wins ties:
						// lowest dy, then dx, then dz.
						if (d < bd) {
							bd = d;
							// m is reused on every iteration, so it must be copied before it is
							// kept.
							best = m.immutable();
						}
					}
				}
		return best;
	}

}
