package com.brirera.shincolle.block;

import com.brirera.shincolle.compat.LegacyBlockSetup;
import com.brirera.shincolle.entity.PlayableShipEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

/** Healing capsule: a downed original lying on it heals (OriginalsHelper.downedTick). */
public class BlockHealingCapsule extends BasicBlock
{
	public static final String NAME = "BlockHealingCapsule";

	public BlockHealingCapsule()
	{
		super(LegacyBlockSetup.copy(Blocks.IRON_BLOCK).strength(5, 6).lightLevel((s) -> 7).noOcclusion());
		setUnlocalizedName(NAME);
		setRegistryName(NAME);
	}

	/** the nearest capsule within r blocks (4 up and down) of near, or null */
	public static BlockPos find(ServerLevel level, BlockPos near, int r)
	{
		BlockPos best = null;
		double bd = Double.MAX_VALUE;
		for (BlockPos m : BlockPos.betweenClosed(near.offset(-r, -4, -r), near.offset(r, 4, r))) {
			if (level.getBlockState(m).getBlock() instanceof BlockHealingCapsule && m.distSqr(near) < bd) {
				bd = m.distSqr(near);
				best = m.immutable();
			}
		}
		return best;
	}

	/** whether the ship lies on a capsule: in its block or the one below */
	public static boolean under(PlayableShipEntity ship)
	{
		BlockPos p = ship.blockPosition();
		return ship.level().getBlockState(p).getBlock() instanceof BlockHealingCapsule
				|| ship.level().getBlockState(p.below()).getBlock() instanceof BlockHealingCapsule;
	}
}
