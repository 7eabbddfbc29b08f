/*
 * Turns a mission name into a running mission for a player who belongs to a faction. start
 * validates the name, shows a gray "checking" message and defers to StoryHelper.whenKnown with a
 * search reach of 2500 blocks, or 5000 for project, sabotage and captain. The deferred callback
 * calls startNow, which replaces any active mission and dispatches by name to the helper that
 * builds that mission. assign and avenge install a mission that was built elsewhere. goTo
 * teleports the player to the surface near the current mission's coordinates.
 */
package com.brirera.shincolle.story;

import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.worldgen.road.SiteIndex;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** 玩家可下达的任务指令。 */
public final class Missions
{
	/**
	 * Both start and startNow reject any name missing from this array before dispatch, so a new
	 * switch case also needs an entry here.
	 */
	public static final String[] NAMES = {
			"attack", "defend", "loot", "supply", "report",
			"explore", "recon", "patrol", "mine", "project", "sabotage", "base", "need",
			"captain", "mark", "truce", "avenge" };

	private Missions()
	{
	}

	/** 等周边地点查明后再发起任务。 */
	public static boolean start(ServerPlayer p, String name)
	{
		if (FactionHelper.faction(p) == FactionHelper.NONE || java.util.Arrays.asList(NAMES).indexOf(name) < 0)
		{
			return false;
		}
		LegacyEntities.displayClientMessage(p,
				Component.translatable("chat.shincolle:story.checking").withStyle(ChatFormatting.GRAY),
				true);
		// project/sabotage/captain 查更大的范围
		boolean far = "project".equals(name) || "sabotage".equals(name) || "captain".equals(name);
		int reach = far ? 5000 : 2500;
		// The callback runs later, so the player may have logged out in between; a false result
		// from startNow becomes the noplace message. start itself returns true once the check is
		// queued, whatever the later outcome.
		StoryHelper.whenKnown(p.level().getServer(), p.blockPosition(), -1, reach, true, faction ->
		{
			if (p.isRemoved())
			{
				return;
			}
			if (!startNow(p, name))
			{
				p.sendSystemMessage(Component.translatable("chat.shincolle:commander.noplace", name)
					.withStyle(ChatFormatting.GRAY));
			}
		});
		return true;
	}

	/** 立即发起任务。 */
	public static boolean startNow(ServerPlayer p, String name)
	{
		int faction = FactionHelper.faction(p);
		if (faction == FactionHelper.NONE || java.util.Arrays.asList(NAMES).indexOf(name) < 0)
		{
			return false;
		}
		// Tier is at least 1, so a tier of 0 becomes 1; project, sabotage and mark raise it
		// further.
		int tier = Math.max(1, StoryHelper.tier(p));
		// The current mission is cancelled before dispatch, even when the new order then fails.
		if (StoryHelper.story(p).mission.active())
		{
			StoryHelper.cancel(p, false);
		}
		boolean ok = switch (name)
		{
			// attack and defend differ only in war's fourth argument, 3 versus 4.
			case "attack" -> StoryHelper.war(p, p, faction, 3, tier);
			case "defend" -> StoryHelper.war(p, p, faction, 4, tier);
			case "loot" -> StoryHelper.loot(p, p, faction, tier);
			case "supply" -> StoryHelper.supplies(p, p, faction);
			case "report" -> StoryHelper.report(p, p, faction);
			case "explore" -> Expedition.explore(p, p, faction, tier);
			case "recon" -> Expedition.recon(p, p, faction, tier);
			case "patrol" -> Expedition.patrol(p, p, faction, tier);
			case "mine" -> Mine.order(p, p, faction, tier);
			// 项目至少 2 阶，破坏至少 3 阶
			case "project" -> StoryHelper.project(p, p, faction, Math.max(2, tier), 1);
			case "sabotage" -> StoryHelper.project(p, p, faction, Math.max(3, tier), 2);
			case "base" -> Home.order(p, p, faction);
			case "need" -> assign(p, Campaign.needOrder(p, faction));
			case "captain" -> StoryHelper.captain(p, p, faction);
			case "mark" -> Mark.order(p, p, faction, Math.max(2, tier));
			case "truce" -> assign(p, Diplomacy.truceOp(p, faction));
			case "avenge" -> avenge(p, faction, tier);
			default -> false;
		};
		if (ok)
		{
			p.sendSystemMessage(Component.translatable("chat.shincolle:commander.mission", name)
				.withStyle(ChatFormatting.GRAY));
		}
		return ok;
	}

	/**
	 * A null mission means no order was available and gives false; otherwise the player's mission
	 * is reset to a fresh Mission before StoryHelper.assign installs the new one.
	 */
	private static boolean assign(ServerPlayer p, @org.jetbrains.annotations.Nullable StoryData.Mission m)
	{
		if (m == null)
		{
			return false;
		}
		StoryHelper.story(p).mission = new StoryData.Mission();
		StoryHelper.assign(p, m);
		return true;
	}

	/** 传送去当前任务坐标的地表。 */
	public static boolean goTo(ServerPlayer p)
	{
		StoryData.Mission m = StoryHelper.story(p).mission;
		if (!m.active() || m.dim.isEmpty())
		{
			return false;
		}
		// 落点向南错开 24 格
		net.minecraft.server.level.ServerLevel lvl = null;
		// Levels are matched by their identifier string against the stored dim.
		for (net.minecraft.server.level.ServerLevel l : p.level().getServer().getAllLevels())
		{
			if (l.dimension().identifier().toString().equals(m.dim))
			{
				lvl = l;
			}
		}
		if (lvl == null)
		{
			return false;
		}
		// The landing point is 24 blocks toward positive z, so a mission at (100, 200) lands at
		// (100, 224).
		int bx = m.x, bz = m.z + 24;
		// The chunk is loaded first so the heightmap read reflects the real terrain.
		lvl.getChunk(bx >> 4, bz >> 4);
		int by = lvl.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
		// A yaw of 180 faces toward negative z, back at the target, and a pitch of 10 tilts the
		// view slightly down.
		p.teleportTo(lvl, bx + 0.5, by + 0.1, bz + 0.5, java.util.Set.of(),
				180.0F, 10.0F, true);
		p.sendSystemMessage(Component.translatable("chat.shincolle:commander.goto",
			StoryHelper.text(m.place), m.x, m.z).withStyle(ChatFormatting.GRAY));
		return true;
	}

	/** 报仇 — 附近的敌方据点（不含武器复建位）。 */
	private static boolean avenge(ServerPlayer p, int faction, int tier)
	{
		// Searches the overworld for a site of faction 1 - faction within 150 to 2500 blocks,
		// excluding weapon-project sites.
		SiteIndex.Site t = StoryHelper.site(p.level().getServer().overworld(),
			p.blockPosition(), 1 - faction, 150, 2500, k -> !ProjectHelper.KIND.equals(k));
		if (t == null)
		{
			return false;
		}
		// Avenge.start runs before assign; assign then resets the stored mission and installs this
		// one.
		StoryData.Mission a = Avenge.order(t, faction, tier);
		Avenge.start(p, a);
		return assign(p, a);
	}
}
