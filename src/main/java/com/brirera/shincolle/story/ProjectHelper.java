/*
 * Tracks weapon-rebuild projects at overworld sites, each keyed by its floored x and z. The
 * SiteState array holds the delivery count, a start day and a scrapped flag. progress combines
 * deliveries with elapsed days. deliver adds a delivery and activates the site's bound boss once
 * progress reaches 100. onWeaponDestroyed sets the scrapped flag, and complex picks the nearest
 * usable site.
 */
package com.brirera.shincolle.story;

import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.worldgen.road.SiteIndex;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * 武器复建项目。状态存在 SiteState；进度按"送料次数 + 起算日后经过的天数"。
 */
public final class ProjectHelper
{
	/** 接项目所需的最低权能等级。 */
	public static final int MIN_LEVEL = 8;
	/**
	 * Days count only from the later of this day and the site's stored day.
	 */
	public static final int START_DAY = 5;
	/** 每过一天进度 +3%。 */
	public static final int PER_DAY = 3;
	/** 送一批 = 进度 +N%，满 100 活化。 */
	public static final int PER_DELIVERY = 25;
	public static final String KIND = "weapons";

	/** 活化后的武装 — 按阵营分组，具体种类由坐标哈希决定。 */
	private static final java.util.List<java.util.List<Class<? extends com.brirera.shincolle.entity.boss.EntityBoss>>>
		WEAPONS = java.util.List.of(
		// 阵营 0
		java.util.List.of(com.brirera.shincolle.entity.boss.EntityVerdantMaw.class,
			com.brirera.shincolle.entity.boss.EntityAstralMimic.class,
			com.brirera.shincolle.entity.boss.EntityThornDevourer.class),
		// 其他阵营
		java.util.List.of(com.brirera.shincolle.entity.boss.EntityCrimsonHare.class,
			com.brirera.shincolle.entity.boss.EntityAdmiralHare.class,
			com.brirera.shincolle.entity.boss.EntityNavalDreadnought.class));

	private ProjectHelper()
	{
	}

	/** 该阵营的武装种类列表。 */
	public static java.util.List<Class<? extends com.brirera.shincolle.entity.boss.EntityBoss>> weapons(int faction)
	{
		// ABYSSAL uses list 0 and every other faction, NONE included, uses list 1.
		return WEAPONS.get(faction == FactionHelper.ABYSSAL ? 0 : 1);
	}

	/** 该复建位的武装 — 确定性随机（坐标哈希定）。 */
	public static net.minecraft.world.entity.EntityType<? extends com.brirera.shincolle.entity.boss.EntityBoss>
		weaponOf(int faction, int x, int z)
	{
		java.util.List<Class<? extends com.brirera.shincolle.entity.boss.EntityBoss>> l =
			WEAPONS.get(faction == FactionHelper.ABYSSAL ? 0 : 1);
		// The same coordinates always hash to the same value; floorMod keeps the index in range
		// even when h is negative.
		long h = x * 341873128712L ^ z * 132897987541L ^ 0x5DEECE66DL;
		h ^= h >>> 29;
		return com.brirera.shincolle.init.ModEntity.type(l.get((int) Math.floorMod(h, (long) l.size())));
	}

	/** 武装的显示名 — 取实体本名。 */
	public static net.minecraft.network.chat.Component weaponName(int faction, int x, int z)
	{
		return weaponOf(faction, x, z).getDescription();
	}

	/** 经过的完整天数。 */
	public static long day(net.minecraft.server.MinecraftServer server)
	{
		// For example, a clock of 50000 gives day 2.
		return server.overworld().getOverworldClockTime() / 24000;
	}

	/** 0–100（-1 = 已报废）：送料次数 ×25 + 起算日后天数 ×3。 */
	public static int progress(net.minecraft.server.MinecraftServer server, int x, int z)
	{
		int[] p = SiteState.get(server).project(x, z);
		if (p[2] != 0)
		{
			return -1;
		}
		// With 2 deliveries, a stored day of 3 and today being day 12: d = 12 - 5 = 7, so progress
		// is 50 + 21 = 71. Before day 5, d is 0.
		long d = Math.max(0, day(server) - Math.max(START_DAY, p[1]));
		return (int) Math.min(100, p[0] * PER_DELIVERY + d * PER_DAY);
	}

	/** 送一批补给 — 进度 +25%，满 100 活化。返当前进度。 */
	public static int deliver(net.minecraft.server.MinecraftServer server, int x, int z)
	{
		SiteState st = SiteState.get(server);
		// The count is incremented through the array SiteState returns, and setDirty then marks
		// the state for saving.
		st.project(x, z)[0]++;
		st.setDirty();
		int pr = progress(server, x, z);
		// 进度满 100 时激活该位置的武装
		com.brirera.shincolle.entity.boss.EntityBoss w = weapon(server, x, z);
		// Activation needs a live bound boss, and every delivery that leaves progress at 100 calls
		// activate again.
		if (w != null && pr >= 100)
		{
			w.activate(1.0F, true);
		}
		return pr;
	}

	/** 活化武装被摧毁 — 置报废位。 */
	public static void onWeaponDestroyed(net.minecraft.server.MinecraftServer server, int x, int z)
	{
		SiteState st = SiteState.get(server);
		st.project(x, z)[2] = 1;
		st.setDirty();
	}

	/** 该复建位的活化武装（没有 → null）。 */
	public static com.brirera.shincolle.entity.boss.EntityBoss weapon(
		net.minecraft.server.MinecraftServer server, int x, int z)
	{
		net.minecraft.server.level.ServerLevel ow = server.overworld();
		java.util.List<com.brirera.shincolle.entity.boss.EntityBoss> in =
			ow.getEntitiesOfClass(com.brirera.shincolle.entity.boss.EntityBoss.class,
				new net.minecraft.world.phys.AABB(x - 64, ow.getMinY(), z - 64,
					x + 64, ow.getMaxY() + 1, z + 64));
		for (com.brirera.shincolle.entity.boss.EntityBoss h : in)
		{
			if (h.isAlive() && h.hasSite() && h.siteX() == x && h.siteZ() == z)
			{
				return h;
			}
		}
		return null;
	}

	/**
	 * 就近的指定阵营复建位：未报废、未被攻破，距离不超过 {@code max} 格。
	 */
	public static SiteIndex.Site complex(net.minecraft.server.MinecraftServer server,
		BlockPos near, int faction, double max)
	{
		net.minecraft.server.level.ServerLevel ow = server.overworld();
		SiteIndex idx = SiteIndex.places(ow);
		// 查询半径上限 6000 格
		int r = (int) Math.min(6000, max);
		SiteIndex.Site best = null;
		double bd = Double.MAX_VALUE;
		for (SiteIndex.Site st : idx.sites(near.getX() - r, near.getZ() - r,
				near.getX() + r, near.getZ() + r, k -> KIND.equals(k)))
		{
			// Faction and kind are rechecked on each site returned by the index.
			if (st.info().siteFaction() != faction || !KIND.equals(StoryHelper.kindOf(st)))
			{
				continue;
			}
			// The coordinates are floored to match the keys that progress and SiteState use.
			int x = (int) Math.floor(st.x());
			int z = (int) Math.floor(st.z());
			if (progress(server, x, z) < 0 || SiteState.get(server).isDefeated(x, z))
			{
				continue;
			}
			double d = Math.hypot(st.x() - near.getX(), st.z() - near.getZ());
			if (d < bd && d <= max)
			{
				bd = d;
				best = st;
			}
		}
		return best;
	}

	/** 权能 ≥8 且已加入阵营。 */
	public static boolean eligible(ServerPlayer p)
	{
		return Power.level(p) >= MIN_LEVEL && FactionHelper.faction(p) != FactionHelper.NONE;
	}

	/** 这座 site 是复建项目（siteKind 2 不算）。 */
	public static boolean isComplex(SiteIndex.Site s)
	{
		// Null gives false, and sites with siteKind 2 are excluded.
		return s != null && s.info().siteKind() != 2
			&& KIND.equals(StoryHelper.kindOf(s));
	}
}
