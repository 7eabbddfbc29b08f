/*
 * Scores a player's strength from 0 to 100. Points come from a built base, active units, hangars
 * that were ever completed and finished missions, and the total is clamped to 0 to 100. level
 * takes the larger of this score and the commander level.
 */
package com.brirera.shincolle.story;

import com.brirera.shincolle.utility.CommanderHelper;

import net.minecraft.server.level.ServerPlayer;

/**
 * 综合权能 0–100。
 *
 * 有效等级取指挥官等级和实力折算两者中的大值。
 */
public final class Power
{
	private Power()
	{
	}

	/** 实力折算的综合权能 0–100。 */
	public static int of(ServerPlayer p)
	{
		int pts = 0;
		// 基地：6 + 8/阶（最多 3 阶）
		Home.Plot plot = Home.plot(p);
		if (plot != null && plot.stage == Home.BUILT)
		{
			// Rank is clamped to 0–3, so the base part is 6 to 30.
			pts += 6 + 8 * Math.max(0, Math.min(3, plot.rank));
			// 每座已建设施 +4（低 7 位）
			pts += 4 * Integer.bitCount(plot.machinesDone & 0x7F);
		}
		// 舰队：每个活跃单位 +1，上限 10
		int fleet = com.brirera.shincolle.capability.SoldierData.get(p.level().getServer())
			.countActive(p.getUUID());
		pts += Math.min(10, fleet);
		// 已完成的机库：每座 +6，最多 5 座
		int machines = 0;
		for (Hangar.Site s : Hangar.sites(p))
		{
			if (s.everDone)
			{
				machines++;
			}
		}
		pts += 6 * Math.min(5, machines);
		// 完成任务数的一半，上限 20
		pts += Math.min(20, StoryHelper.story(p).done / 2);
		// For example, a rank 2 base with 3 machines scores 34, 12 units are capped at 10, 2
		// hangars add 12 and 15 missions add 7, for 63. The raw maximum of 118 is clamped to 100.
		return Math.max(0, Math.min(100, pts));
	}

	/** 有效等级 = 两者取大。 */
	public static int level(ServerPlayer p)
	{
		return Math.max(CommanderHelper.getLevel(p), of(p));
	}
}
