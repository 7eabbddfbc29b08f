/*
 * Tracks one home plot per player in overworld saved data and moves it through the stages PLANNED,
 * CAMP, BUILDING and BUILT. A plot is chosen near a site and given to the player as a home
 * mission. When the player comes near, the site is flattened into a camp and an architect is
 * placed there. The player then brings wood and stone to the architect, and the house is laid
 * block by block. Laying runs from an in-memory job table on every server tick, while a pass once
 * per second restarts lost jobs, brings back missing architects and reissues missions. Moving
 * resets a built plot to PLANNED and remembers its old center, so the new spot must lie MOVE_AWAY
 * blocks from it.
 */
package com.brirera.shincolle.story;

import com.brirera.shincolle.capability.RaidData;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.LegacyNbt;
import com.brirera.shincolle.compat.LegacyWorld;
import com.brirera.shincolle.entity.soldier.EntityArchitect;
import com.brirera.shincolle.entity.soldier.SoldierLook;
import com.brirera.shincolle.handler.ConfigHandler;
import com.brirera.shincolle.init.MaleVoices;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.RaidHelper;
import com.brirera.shincolle.utility.RecipeGrid;
import com.brirera.shincolle.utility.SafeTick;
import com.brirera.shincolle.worldgen.Build;
import com.brirera.shincolle.worldgen.road.SiteIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

/**
 * 家園 —— 管理員之屯地、建屋與遷址。
 */
public final class Home
{

	/** 屯地之階段 */
	public static final int PLANNED = 0, CAMP = 1, BUILDING = 2, BUILT = 3, OCCUPIED = 4;
	private static final int TENT_U = -9, TENT_V = 9;
	/** 屯地半徑 */
	public static final int R = 12;
	/**
	 * Width of the outer band that flatten slopes from the flat plot height back to the natural
	 * ground, so flatten covers a square of half-width R + BLEND = 17.
	 */
	public static final int BLEND = 5;
	private static final int NEAR = 80;
	/** 各級房屋所需之木、石 */
	public static final int[] WOOD = {0, 48, 112, 176, 256};
	/**
	 * Indexed by house tier: entry k is the wood or stone that tier k needs. Entry 0 is zero so
	 * index 0 means no tier, as tierOf relies on.
	 */
	public static final int[] STONE = {0, 72, 96, 128, 176};
	public static final int AIR_U = -10, AIR_V = -11;
	/** 起屯時建築師自備之木、石 */
	public static final int START_WOOD = 24, START_STONE = 12;
	/** 每 tick 所放之方塊數 */
	private static final int PER_TICK = 4;
	/** 營地四角樁 */
	private static final int[][] STAKES = {{-7, -1}, {7, -1}, {-7, -12}, {7, -12}};
	/**
	 * Build jobs keyed by owner UUID. They live only in memory, so keep() rebuilds one from the
	 * plot when a BUILDING plot has no entry, for example after a restart.
	 */
	private static final Map<UUID, Job> JOBS = new HashMap<>();
	/**
	 * Both are block distances. MOVE_AWAY is compared as a squared distance against the old or
	 * current center; ENEMY_AWAY is both the half-width of the site query box and the radius
	 * enemyNear checks.
	 */
	public static final int MOVE_AWAY = 96, ENEMY_AWAY = 200;

	private Home() {}

	/**
	 * Hooks into the end of every server tick. Jobs advance every tick, and keep() runs once per
	 * second, on ticks where the count modulo 20 is 11.
	 */
	public static void init()
	{
		ServerTickEvents.END_SERVER_TICK.register((ServerTickEvents.EndTick)server ->
				SafeTick.run("home", () -> { jobs(server);
					if (server.getTickCount() % 20 == 11) keep(server); }));

	}


	/**
	 * Gives null when the player's level has no server; otherwise the plot stored for the player's
	 * UUID, which may also be null.
	 */
	public static Plot plot(ServerPlayer p)
	{
		return p.level().getServer() == null ? null : HomeData.get(p.level().getServer()).plot(p.getUUID());
	}

	/** 家園是否已建成 */
	public static boolean built(ServerPlayer p) { Plot plot = plot(p); return plot != null && plot.stage == BUILT; }

	/** 派建家任務；無屯地則先擇址 */
	public static boolean order(ServerPlayer p, Entity giver, int faction)
	{
		// A built home refuses a new order. A missing plot is planned first from the giver's
		// position, looking for a site, and is aimed toward the player.
		HomeData d = HomeData.get(p.level().getServer());
		Plot plot = d.plot(p.getUUID());
		if (plot != null && plot.stage == BUILT) return false;
		if (plot == null) plot = planPlot(p, giver, faction, true);
		return order(p, plot, giver.getDisplayName(), faction);
	}

	/** 已有未建成之屯地時派任務 */
	public static boolean order(ServerPlayer p, Component giver, int faction)
	{
		// Unlike the entity overload, this one never plans a plot, so it fails when the player has
		// none.
		Plot plot = plot(p);
		return plot != null && plot.stage != BUILT && order(p, plot, giver, faction);
	}

	/**
	 * Mission type 9 is the home mission that tick(), here() and ready() look for. It points at
	 * the plot's current center, and its rewards are fixed. Always gives true once assigned.
	 */
	private static boolean order(ServerPlayer p, Plot plot, Component giver, int faction)
	{

		StoryData.Mission m = new StoryData.Mission();
		m.type = 9; m.faction = faction;
		m.x = plot.x; m.y = plot.y; m.z = plot.z; m.dim = plot.dim;
		m.giver = StoryHelper.json(giver);
		m.emeralds = 8; m.merit = 15; m.exp = 60; m.trust = 3;
		StoryHelper.assign(p, m);
		return true;
	}

	/** 以腳下為屯地 */
	public static boolean here(ServerPlayer p)
	{
		// Lets a player pick the plot position themselves, but only while the plot is still
		// PLANNED. Each check that fails sends its own yellow message and stops, in the order:
		// dimension, footing, own sites, distance from an old home, enemy sites.
		HomeData d = HomeData.get(p.level().getServer());
		Plot plot = d.plot(p.getUUID());
		if (plot == null || plot.stage != PLANNED) return false;
		ServerLevel ow = p.level().getServer().overworld();
		if (p.level() != ow)
		{
			p.sendSystemMessage(Component.translatable("chat.shincolle:home.here.world")
					.withStyle(ChatFormatting.YELLOW));
			return false;
		}
		// Needs solid footing, not in water, and at most 8 blocks below sea level. At sea level
		// 63, Y 55 is allowed and Y 54 is refused.
		if (!p.onGround() || p.isInWater() || p.getBlockY() < ow.getSeaLevel() - 8)
		{
			p.sendSystemMessage(Component.translatable("chat.shincolle:home.here.ground")
					.withStyle(ChatFormatting.YELLOW));
			return false;
		}
		// Looks at the nearest site of faction 0 and of faction 1 within 200 blocks. It refuses
		// when the player stands inside that site's battle reach plus a 24-block margin.
		for (int f = 0; f <= 1; f++)
		{
			SiteIndex.Site s = StoryHelper.site(ow, p.blockPosition(), f, 0, 200);
			if (s != null && Math.hypot(s.x() - p.getX(), s.z() - p.getZ())
					< Battle.reach(StoryHelper.kindOf(s)) + 24)
			{
				p.sendSystemMessage(Component.translatable("chat.shincolle:home.here.site",
						StoryHelper.placeName(s)).withStyle(ChatFormatting.YELLOW));
				return false;
			}
		}
		// Applies only while moving. An oldCenter of 0 is read as "no previous home" and skips the
		// distance test.
		if (plot.moving && plot.oldCenter != 0
				&& BlockPos.of(plot.oldCenter).distSqr(p.blockPosition()) < MOVE_AWAY * MOVE_AWAY)
		{
			p.sendSystemMessage(Component.translatable("chat.shincolle:home.move.near", MOVE_AWAY)
					.withStyle(ChatFormatting.YELLOW));
			return false;
		}
		SiteIndex.Site foe = enemyNear(ow, p.blockPosition(), plot.faction);
		if (foe != null)
		{
			p.sendSystemMessage(Component.translatable("chat.shincolle:home.here.enemy",
					StoryHelper.placeName(foe)).withStyle(ChatFormatting.YELLOW));
			return false;
		}
		// Commits the player's block position as the new center. After a move, resettle tells
		// keep() to hand out a fresh home mission once the player has no active mission.
		plot.x = p.getBlockX(); plot.y = p.getBlockY(); plot.z = p.getBlockZ();
		plot.dim = ow.dimension().identifier().toString();
		if (plot.moving) { plot.moving = false; plot.resettle = true; }
		d.setDirty();
		// An active home mission is moved to the new center so its marker follows the plot.
		StoryData.Mission m = StoryHelper.story(p).mission;
		if (m.active() && m.type == 9)
		{
			m.x = plot.x; m.y = plot.y; m.z = plot.z; m.dim = plot.dim;
			StoryHelper.markDirty(p); StoryHelper.sync(p);
		}
		p.sendSystemMessage(Component.translatable("chat.shincolle:home.here")
				.withStyle(ChatFormatting.GOLD));
		return true;
	}

	/** 擇屯地：離附近據點一段距離，朝管理員所在之方向 */
	private static Plot planPlot(ServerPlayer p, Entity near, int faction, boolean places)
	{
		// Uses the giver's position as the starting point only when the giver is in the overworld;
		// otherwise it uses the world spawn.
		ServerLevel ow = p.level().getServer().overworld();
		return planPlot(p, near.level() == ow ? near.blockPosition() : LegacyWorld.spawnPos(ow), p.blockPosition(), faction, places);
	}

	/** 已有屯地則用之，否則由 from 擇址 */
	public static Plot planFor(ServerPlayer p, BlockPos from, int faction)
	{
		// Starts from the given position for both the search origin and the facing target, so the
		// plot's angle comes only from the random spread.
		Plot plot = plot(p); return plot != null ? plot : planPlot(p, from, from, faction, true);
	}

	/**
	 * Places the plot at a distance from an anchor, at an angle toward `her`. The anchor is the
	 * nearest own-faction site within 400 blocks when `places` is set, otherwise `from` itself.
	 * The plot is stored and marked dirty before it is returned.
	 */
	private static Plot planPlot(ServerPlayer p, BlockPos from, BlockPos her, int faction, boolean places)
	{
		HomeData d = HomeData.get(p.level().getServer());
		ServerLevel ow = p.level().getServer().overworld();
		SiteIndex.Site s = places ? StoryHelper.site(ow, from, faction, 0, 400) : null;
		RandomSource r = p.getRandom();
		double cx, cz; int cy; double away;
		// With a site, the plot sits past the site's battle reach: reach plus 40 plus 0 to 29
		// blocks. Without one, it sits 36 to 59 blocks away, and the Y comes from the site floor
		// or from `from`.
		if (s != null) { cx = s.x(); cz = s.z(); cy = s.info().floor();
			away = Battle.reach(StoryHelper.kindOf(s)) + 40 + r.nextInt(30); }
		else { cx = from.getX(); cz = from.getZ(); cy = from.getY();
			away = 36 + r.nextInt(24); }
		//	朝管理員之方向，加少許隨機偏角
		double a = Math.atan2(her.getZ() - cz, her.getX() - cx) + (r.nextDouble() - 0.5) * 2;
		Plot plot = new Plot();
		plot.x = (int)Math.floor(cx + Math.cos(a) * away);
		plot.z = (int)Math.floor(cz + Math.sin(a) * away);
		//	近敵據點則轉向另試，後半圈走得更遠
		for (int k = 1; k < 24 && enemyNear(ow, new BlockPos(plot.x, cy, plot.z), faction) != null; k++)
		{
			// Retries step the angle in 30° steps (k % 12 times π/6). Retries 1 to 11 keep the
			// first distance, and retries 12 to 23 walk the same angles again at 1.8 times the
			// distance. For away = 50, retry 12 tries angle a at 90 blocks. After retry 23 the
			// loop stops and keeps that last position.
			double ak = a + (k % 12) * Math.PI / 6, dk = away * (k < 12 ? 1 : 1.8);
			plot.x = (int)Math.floor(cx + Math.cos(ak) * dk);
			plot.z = (int)Math.floor(cz + Math.sin(ak) * dk);
		}
		plot.y = cy;
		plot.dim = ow.dimension().identifier().toString(); plot.faction = faction;
		d.plots.put(p.getUUID(), plot); d.setDirty();
		return plot;
	}

	/** 家園任務之每 tick */
	public static void tick(ServerPlayer p, StoryData.Mission m)
	{
		// Runs each tick while the home mission is active. With no plot yet, it plans one from the
		// player's own position without a site search, points the mission at it and waits for the
		// next tick.
		HomeData d = HomeData.get(p.level().getServer());
		Plot plot = d.plot(p.getUUID());
		if (plot == null) { plot = planPlot(p, p, m.faction, false); m.x = plot.x; m.y = plot.y; m.z = plot.z; m.dim = plot.dim;
			StoryHelper.markDirty(p); StoryHelper.sync(p); return; }
		ServerLevel level = p.level();
		// Waits while the player is in another dimension than the plot.
		if (!level.dimension().identifier().toString().equals(plot.dim)) return;	//	跨界候之
		double far = Math.hypot(p.getX() - plot.x, p.getZ() - plot.z);
		if (plot.stage == PLANNED)
		{
			// The camp is set up only when the plot is not being moved, the player is within 80
			// blocks horizontally, and the center is in an entity-ticking chunk. prepare() may
			// shift the center, so the mission marker is updated afterwards.
			if (plot.moving || far > 80 || !level.isPositionEntityTicking(new BlockPos(plot.x, plot.y, plot.z))) return;	//	遠或未載入則候之
			prepare(level, plot, p); d.setDirty();
			m.x = plot.x; m.y = plot.y; m.z = plot.z; StoryHelper.markDirty(p); StoryHelper.sync(p); return;
		}
		//	建築師之實體 id 供任務追蹤
		EntityArchitect a = architect(level, plot);
		// The mission's NpcId is 0 when no architect is loaded or the house is built. It is
		// written and synced only when it changes, to avoid resending every tick.
		int id = a != null && plot.stage != BUILT ? a.getId() : 0;
		if (id != m.extra.getIntOr("NpcId", 0))
		{
			m.extra.putInt("NpcId", id); StoryHelper.markDirty(p); StoryHelper.sync(p);
		}
		// The greeting is said once per camp, when the player is within 18 blocks of the center
		// and the architect is present.
		if (plot.stage == CAMP && !plot.greeted && far < 18 && a != null)
		{
			plot.greeted = true; d.setDirty(); say(p, a, Component.translatable("chat.shincolle:home.hello"));
		}
	}

	/** ENEMY_AWAY 內屬他陣營之據點 */
	public static SiteIndex.Site enemyNear(ServerLevel ow, BlockPos at, int faction)
	{
		// Returns the first site, in the order the index gives, whose owning faction differs from
		// the caller's and whose center lies strictly within ENEMY_AWAY. A faction that has taken
		// the site (takenBy >= 0) overrides the site's own faction.
		SiteState state = SiteState.get(ow.getServer());
		for (SiteIndex.Site s : SiteIndex.places(ow).sites(
				at.getX() - ENEMY_AWAY, at.getZ() - ENEMY_AWAY,
				at.getX() + ENEMY_AWAY, at.getZ() + ENEMY_AWAY))
		{
			int x = (int)Math.floor(s.x()), z = (int)Math.floor(s.z());
			int taker = state.takenBy(x, z);
			int f = taker >= 0 ? taker : s.info().siteFaction();
			if (f != faction && Math.hypot(s.x() - at.getX(), s.z() - at.getZ()) < ENEMY_AWAY) return s;
		}
		return null;
	}

	/** 此處不可立家園之因；可則 null */
	public static Component cannotSettle(ServerPlayer p, Plot plot)
	{
		// Gives the same checks as here() as one reason message, for the current player's faction
		// and against the plot's current center rather than oldCenter. The first failing check
		// wins. A null result means the spot is fine.
		ServerLevel ow = p.level().getServer().overworld();
		if (p.level() != ow) return Component.translatable("chat.shincolle:home.here.world");
		if (!p.onGround() || p.isInWater() || p.getBlockY() < ow.getSeaLevel() - 8)
			return Component.translatable("chat.shincolle:home.here.ground");
		if (plot != null && plot.center().distSqr(p.blockPosition()) < MOVE_AWAY * MOVE_AWAY)
			return Component.translatable("chat.shincolle:home.move.near", MOVE_AWAY);
		SiteIndex.Site foe = enemyNear(ow, p.blockPosition(), FactionHelper.faction(p));
		if (foe != null)
			return Component.translatable("chat.shincolle:home.here.enemy", StoryHelper.placeName(foe));
		for (int f = 0; f <= 1; f++)
		{
			SiteIndex.Site s = StoryHelper.site(ow, p.blockPosition(), f, 0, 200);
			if (s != null && Math.hypot(s.x() - p.getX(), s.z() - p.getZ())
					< Battle.reach(StoryHelper.kindOf(s)) + 24)
				return Component.translatable("chat.shincolle:home.here.site", StoryHelper.placeName(s));
		}
		return null;
	}

	/** 使用 MovePlan [遷移案] */
	public static void planUsed(ServerPlayer p, boolean ground)
	{
		// Used when a MovePlan is used. Only a built home can be moved, and `ground` comes from
		// the caller.
		Plot plot = plot(p);
		if (plot == null || plot.stage != BUILT)
		{
			p.sendSystemMessage(Component.translatable("chat.shincolle:moveplan.nobase")
					.withStyle(ChatFormatting.YELLOW));
			return;
		}
		if (!ground)
		{
			p.sendSystemMessage(Component.translatable("chat.shincolle:hangar.plan.ground")
					.withStyle(ChatFormatting.YELLOW));
			return;
		}
		Component why = cannotSettle(p, plot);
		if (why != null)
		{
			p.sendSystemMessage(why.copy().withStyle(ChatFormatting.YELLOW));
			return;
		}
		//	確認後再驗一次，方耗案遷址
		Talk.open(p, null, Component.translatable("item.shincolle:MovePlan"),
				List.of(Component.translatable("talk.shincolle:moveplan.here")),
				List.of(Talk.choice("yes", "talk.shincolle:moveplan.yes"),
						Talk.choice("no", "talk.shincolle:moveplan.no")),
				(s, id) -> { if (!"yes".equals(id)) return;
					// Checked again on the answer, since plot or position may change while the
					// dialog is open. The plan is consumed, and here() runs, only if move()
					// succeeds.
					Plot f = plot(s); if (f == null || f.stage != BUILT || cannotSettle(s, f) != null) return;
					// The plan must still be in the inventory when the dialog is answered, since
					// the item is not taken until the move has succeeded.
					if (!hasPlan(s)) return;
					// move() resets the plot to PLANNED with `moving` set, so here() can then
					// accept the current spot.
					if (move(s)) { takePlan(s); here(s); } });
	}

	/** 懷有否一卷 MovePlan */
	public static boolean hasPlan(ServerPlayer p) { return p.getInventory().countItem(com.brirera.shincolle.init.ModItems.MovePlan) > 0; }

	/** 去 MovePlan 一卷，無則否 */
	public static boolean takePlan(ServerPlayer p)
	{
		// Takes one item from the first MovePlan stack in the main inventory, not from armor or
		// offhand. Gives false when none is found.
		for (net.minecraft.world.item.ItemStack s : p.getInventory().getNonEquipmentItems())
		if (s.is(com.brirera.shincolle.init.ModItems.MovePlan))
		{
			s.shrink(1); p.getInventory().setChanged(); return true;
		}
		return false;
	}

	/** 與建築師談遷址：有案則可歸還，無則給一卷 */
	public static void moveTalk(ServerPlayer p, EntityArchitect a)
	{
		// Without a plan, the architect offers one; with plans, it offers to take them back.
		if (hasPlan(p))
		{
			Talk.open(p, a, a.getDisplayName(),
					List.of(Component.translatable("talk.shincolle:home.move.has")),
					List.of(Talk.choice("back", "talk.shincolle:home.move.back"),
							Talk.choice("keep", "talk.shincolle:home.move.keep")),
					(s, id) -> { if ("back".equals(id)) while (takePlan(s)) {} });
			return;
		}
		Talk.open(p, a, a.getDisplayName(),
				List.of(Component.translatable("talk.shincolle:home.move.ask")),
				List.of(Talk.choice("yes", "talk.shincolle:home.move.yes"),
						Talk.choice("no", "talk.shincolle:home.move.no")),
				(s, id) -> {
					// Re-checks on the answer so a player who got a plan while the dialog was open
					// does not receive a second one. A full inventory drops the plan at the player
					// instead.
					if (!"yes".equals(id) || hasPlan(s)) return;
					net.minecraft.world.item.ItemStack plan =
							new net.minecraft.world.item.ItemStack(com.brirera.shincolle.init.ModItems.MovePlan);
					if (!s.getInventory().add(plan)) LegacyEntities.drop(s, plan);
					Notice.send(s,
							Component.translatable("item.shincolle:MovePlan"),
							Component.translatable("chat.shincolle:moveplan.got", MOVE_AWAY),
							null, 0xFFD24A); },
				true, plan());
	}

	/** 對話所示之給物：MovePlan 一卷 */
	private static net.minecraft.nbt.CompoundTag plan()
	{
		// Builds the gift description the dialog shows: a Give list with one entry of id
		// shincolle:moveplan and count 1.
		net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
		net.minecraft.nbt.ListTag give = new net.minecraft.nbt.ListTag();
		net.minecraft.nbt.CompoundTag it = new net.minecraft.nbt.CompoundTag();
		it.putString("Id", "shincolle:moveplan"); it.putInt("Count", 1); give.add(it);
		t.put("Give", give); return t;
	}

	/**
	 * 遷址
	 */
	public static boolean move(ServerPlayer p)
	{
		// Leaves the old house standing and turns the plot back into an unplaced PLANNED plot
		// marked as moving. here() then has to pick a new spot at least MOVE_AWAY blocks from the
		// old center.
		HomeData d = HomeData.get(p.level().getServer());
		Plot plot = d.plot(p.getUUID());
		if (plot == null || plot.stage != BUILT) return false;
		//	襲擊中不可遷
		if (RaidHelper.getRaid(p.getUUID()) != null)
		{
			p.sendSystemMessage(Component.translatable("chat.shincolle:home.move.raid")
					.withStyle(ChatFormatting.YELLOW));
			return false;
		}
		ServerLevel level = p.level();
		// Settlement and barracks are uprooted before the architect is removed and the plot fields
		// are cleared, while they can still read the old plot.
		Settlement.uproot(p, plot);
		Barracks.uproot(level, plot);
		EntityArchitect a = architect(level, plot);
		if (a != null)
		{
			level.sendParticles(ParticleTypes.POOF, a.getX(), a.getY() + 0.8, a.getZ(), 12, 0.3, 0.5, 0.3, 0.02);
			a.discard();
		}
		//	舊屋留原地，屯地狀態歸回 PLANNED
		plot.architect = null; plot.oldCenter = plot.center().asLong();
		plot.movedAt = p.level().getServer().overworld().getGameTime();
		plot.stage = PLANNED; plot.moving = true; plot.resettle = false; plot.greeted = false;
		// Fresh arrays of 6 entries keep the same lengths that Plot.load copies into. Removing the
		// job stops any unfinished build for this owner.
		plot.wood = 0; plot.stone = 0; plot.want = 1; plot.works = new int[6];
		plot.workAt = new long[6]; plot.machines = 0; plot.runway = 0;
		d.setDirty(); JOBS.remove(p.getUUID());
		//	遷後下次襲擊至少延後 72000 tick
		RaidData rd = RaidData.get(p.level().getServer());
		RaidData.Base rb = rd.get(p.getUUID());
		// Pushes the next raid to at least 72000 ticks (three in-game days of 24000) after the
		// move, and never pulls an already later raid closer.
		if (rb != null) { rb.nextRaid = Math.max(rb.nextRaid, plot.movedAt + 72000L);
			rd.setDirty(); }
		p.level().playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.UI_TOAST_IN,
				net.minecraft.sounds.SoundSource.PLAYERS, 1, 1);
		Notice.send(p, Component.translatable("chat.shincolle:home.move.title"),
				Component.translatable("chat.shincolle:home.move"), null, 0xFFD24A);
		return true;
	}


	/** 立即起屯 */
	public static boolean ready(ServerPlayer p)
	{
		// Sets up the camp right away, with none of the distance or chunk-loaded checks that
		// tick() applies. It still needs a PLANNED plot.
		HomeData d = HomeData.get(p.level().getServer());
		Plot plot = d.plot(p.getUUID());
		if (plot == null || plot.stage != PLANNED) return false;
		prepare(p.level(), plot, p); d.setDirty();
		StoryData.Mission m = StoryHelper.story(p).mission;
		if (m.active() && m.type == 9)
		{ m.x = plot.x; m.y = plot.y; m.z = plot.z; StoryHelper.markDirty(p); StoryHelper.sync(p); }
		return true;
	}

	/** 立即完成建造 */
	public static void finishNow(ServerPlayer p)
	{
		// The job is removed from the table first so jobs() cannot lay or finish it a second time.
		// The rest of its blocks are then laid in one go, and the house is completed.
		Job j = JOBS.remove(p.getUUID()); Plot plot = plot(p);
		if (j == null || plot == null) return;
		while (j.next < j.at.size()) lay(j, j.next++);
		finish(p.level().getServer(), j, plot);
	}

	//	起屯 ——

	/** 起屯：擇址、平地、設營、召建築師 */
	static void prepare(ServerLevel level, Plot plot, ServerPlayer p)
	{
		// Finds the flattest nearby spot; if none can be scored it stays at the planned X/Z, using
		// the ground height there or the player's Y. The camp faces whichever axis toward the
		// player is larger: dx = 10, dz = -3 gives EAST.
		BlockPos c = choose(level, plot.x, plot.z);
		if (c == null)
		{
			//	無合適之處則就地
			c = new BlockPos(plot.x, groundAt(level, plot.x, plot.z, p.getBlockY()), plot.z);
		}
		//	屯地朝向管理員
		double dx = p.getX() - c.getX(), dz = p.getZ() - c.getZ();
		Direction f = Math.abs(dx) > Math.abs(dz)
				? (dx > 0 ? Direction.EAST : Direction.WEST)
				: (dz > 0 ? Direction.SOUTH : Direction.NORTH);
		plot.x = c.getX(); plot.y = c.getY(); plot.z = c.getZ();
		// facing must be stored before flatten, camp and spawnArchitect, because frame() and
		// rotation() read it to lay out the camp.
		plot.facing = f.get2DDataValue();

		flatten(level, c);
		camp(level, plot);
		// The camp starts with the architect's own stock of 24 wood and 12 stone toward the chosen
		// tier.
		plot.wood = START_WOOD; plot.stone = START_STONE; plot.stage = CAMP;
		spawnArchitect(level, plot, p.getUUID());
	}

	/** 此處地面高度，不可則用 or */
	private static int groundAt(ServerLevel level, int x, int z, int or)
	{
		// Falls back to `or` when groundY reports water, depth or a non-natural block, using its
		// MIN_VALUE/MAX_VALUE markers.
		int g = groundY(level, x, z);
		return g != Integer.MIN_VALUE && g != Integer.MAX_VALUE ? g : or;
	}

	/** 可清除之植物與雜物 */
	private static boolean growth(ServerLevel level, BlockPos q, BlockState s)
	{
		// True for blocks that may be removed or filled over: air, logs, leaves, replaceable or
		// non-colliding blocks, and a fixed list of plant blocks. groundY scans past them, and
		// flatten fills over them.
		return s.isAir() || s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES)
				|| s.canBeReplaced() || s.getCollisionShape(level, q).isEmpty()
				|| s.is(net.minecraft.world.level.block.Blocks.CACTUS)
				|| s.is(net.minecraft.world.level.block.Blocks.BAMBOO)
				|| s.is(net.minecraft.world.level.block.Blocks.PUMPKIN)
				|| s.is(net.minecraft.world.level.block.Blocks.MELON)
				|| s.is(net.minecraft.world.level.block.Blocks.BROWN_MUSHROOM_BLOCK)
				|| s.is(net.minecraft.world.level.block.Blocks.RED_MUSHROOM_BLOCK)
				|| s.is(net.minecraft.world.level.block.Blocks.MUSHROOM_STEM)
				|| s.is(net.minecraft.world.level.block.Blocks.BEE_NEST)
				|| s.is(net.minecraft.world.level.block.Blocks.SWEET_BERRY_BUSH);
	}

	/** 地面高度；遇水或過深為 MIN_VALUE，遇非天然方塊為 MAX_VALUE */
	static int groundY(ServerLevel level, int x, int z)
	{
		// Scans down from the top block of the WORLD_SURFACE column, at most 48 blocks. Fluid
		// gives MIN_VALUE, and a natural block gives the Y just above it. Any other non-growth
		// block gives MAX_VALUE, so built structures make a spot unusable. Running out of the 48
		// blocks or the world also gives MIN_VALUE.
		BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos(x, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1, z);
		for (int k = 0; k < 48 && q.getY() > level.getMinY(); k++, q.move(0, -1, 0))
		{
			BlockState s = level.getBlockState(q);
			if (!s.getFluidState().isEmpty()) return Integer.MIN_VALUE;
			if (Battle.natural(s)) return q.getY() + 1;
			if (!growth(level, q, s)) return Integer.MAX_VALUE;
		}
		return Integer.MIN_VALUE;
	}

	/** 就近擇地勢最平之處，遠者略扣分 */
	static BlockPos choose(ServerLevel level, int px, int pz)
	{
		// Searches square rings every 6 blocks out to 48, stopping after 40 scored spots. Each
		// spot is sampled on a 9 × 9 grid at 3-block spacing over ±R. A water, deep or built
		// sample rejects the whole spot. Returns null when nothing could be scored.
		BlockPos best = null; double bs = Double.MAX_VALUE; int tried = 0;
		for (int r = 0; r <= 48 && tried < 40; r += 6)
		{
			int[][] ring = r == 0 ? new int[][] {{0, 0}} : null;
			List<int[]> cells = new ArrayList<>();
			if (ring != null) cells.add(ring[0]);
			else for (int i = -r; i <= r; i += 6)
			{
				for (int[] o : new int[][] {{i, -r}, {i, r}, {-r, i}, {r, i}}) cells.add(o);
			}
			for (int[] o : cells)
			{
				if (tried >= 40) break;
				int x = px + o[0], z = pz + o[1];
				//	區塊未載入則略過
				if (!level.hasChunkAt(new BlockPos(x, 0, z))
						|| !level.hasChunkAt(new BlockPos(x + R, 0, z + R))
						|| !level.hasChunkAt(new BlockPos(x - R, 0, z - R))) continue;
				int[] hs = new int[81]; int n = 0; boolean bad = false;
				for (int a = -R; a <= R && !bad; a += 3)
				for (int b = -R; b <= R; b += 3)
				{
					int g = groundY(level, x + a, z + b);
					if (g == Integer.MIN_VALUE || g == Integer.MAX_VALUE) { bad = true; break; }
					hs[n++] = g;
				}
				// Only spots that were fully sampled count toward the limit of 40, so skipped
				// chunks and rejected spots do not use it up.
				if (bad || n == 0) continue; tried++;
				//	以中位高為準，取平均偏差
				Arrays.sort(hs, 0, n); int mid = hs[n / 2];
				double s = 0; for (int i = 0; i < n; i++) s += Math.abs(hs[i] - mid);
				// The score is the mean absolute deviation from the median plus 0.04 per block of
				// offset. A spot 6 blocks out pays 0.24, so it wins only if it is flatter by more
				// than that.
				s = s / n + Math.hypot(o[0], o[1]) * 0.04;
				if (s < bs) { bs = s; best = new BlockPos(x, mid, z); }
			}
		}
		return best;
	}

	/** 平整屯地，外圈漸接原地形 */
	static void flatten(ServerLevel level, BlockPos c)
	{
		// Flattens a square of half-width R at the center's Y and slopes the band of BLEND blocks
		// beyond it back toward the natural ground. Flag 18 (client update plus known shape) skips
		// neighbour updates while blocks are set.
		int h = c.getY();
		//	屯地為沙則面與填皆為沙；灰化土、菌絲則面從之
		BlockState top = net.minecraft.world.level.block.Blocks.GRASS_BLOCK.defaultBlockState(),
				fill = net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState();
		int g0 = groundY(level, c.getX(), c.getZ());
		if (g0 != Integer.MIN_VALUE && g0 != Integer.MAX_VALUE)
		{
			BlockState was = level.getBlockState(new BlockPos(c.getX(), g0 - 1, c.getZ()));
			// Sand under the center gives sand for both surface and fill. Podzol or mycelium
			// changes only the surface, with dirt still used as fill.
			if (was.is(BlockTags.SAND)) top = fill = was.getBlock().defaultBlockState();
			else if (was.is(net.minecraft.world.level.block.Blocks.PODZOL)
					|| was.is(net.minecraft.world.level.block.Blocks.MYCELIUM))
				top = was.getBlock().defaultBlockState();
		}
		BlockState air = net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
		BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();

		int n = R + BLEND;
		for (int dx = -n; dx <= n; dx++) for (int dz = -n; dz <= n; dz++)
		{
			int x = c.getX() + dx, z = c.getZ() + dz;
			// Columns whose chunk is not loaded are skipped, not forced to load.
			if (!level.hasChunkAt(q.set(x, h, z))) continue;
			//	Chebyshev 距離
			int d = Math.max(Math.abs(dx), Math.abs(dz));
			int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
			if (d <= R)	//	屯內：清空、鋪面、填下方空隙
			{
				// Inside the plot it clears up to the world surface, at most 48 blocks above the
				// new height. It lays the surface one below the new height and fills down through
				// up to 8 blocks of growth or fluid, stopping at the first solid natural block.
				for (int y = h; y < Math.min(surface, h + 48); y++)
					if (!level.getBlockState(q.set(x, y, z)).isAir()) level.setBlock(q, air, 18);
				level.setBlock(q.set(x, h - 1, z), top, 18);
				for (int y = h - 2; y > h - 10; y--)
				{
					BlockState s = level.getBlockState(q.set(x, y, z));
					if (growth(level, q, s) || !s.getFluidState().isEmpty())
						level.setBlock(q, fill, 18); else break;
				}
				continue;
			}
			//	外圈：由屯高線性過渡至原地面
			int g = groundY(level, x, z);
			if (g == Integer.MIN_VALUE || g == Integer.MAX_VALUE) continue;
			// The target height moves from h toward the natural ground by (d - R)/6 of the gap.
			// With h = 64, g = 70 and d = 15, t = round(64 + 6 × 3/6) = 67, so the column is cut
			// down to a surface at 66.
			int t = (int)Math.round(h + (g - h) * (d - R) / 6.);
			if (g > t)
				for (int y = t; y < Math.min(surface, t + 48); y++)
					if (!level.getBlockState(q.set(x, y, z)).isAir()) level.setBlock(q, air, 18);
			if (g > t) level.setBlock(q.set(x, t - 1, z), top, 18);
			else if (g < t)
			{
				// Lower ground is built up with fill to just under the target, then topped with
				// the surface block.
				for (int y = g; y < t - 1; y++) level.setBlock(q.set(x, y, z), fill, 18);
				level.setBlock(q.set(x, t - 1, z), top, 18);
			}
		}
	}

	/** 屯地之本地座標系 */
	public static Build frame(ServerLevel level, Plot plot)
	{
		// The local frame is centred on the plot and rotated by its facing, with a box 19 blocks
		// out on each side and the full world height. Every layout coordinate (u, y, v) in camp,
		// tent and plan goes through it.
		int n = R + 7;
		BoundingBox box = new BoundingBox(plot.x - n, level.getMinY(), plot.z - n,
				plot.x + n, level.getMaxY() + 1 - 1, plot.z + n);
		return new Build(level, box, level.getRandom(), plot.x, plot.y, plot.z, rot(plot.facing));
	}

	/**
	 * Maps a facing to the rotation index Build expects: SOUTH 0, WEST 1, NORTH and anything else
	 * 2, EAST 3.
	 */
	private static int rot(int facing)
	{
		return switch (Direction.from2DDataValue(facing))
		{
			case EAST -> 3; case SOUTH -> 0; case WEST -> 1; default -> 2;
		};
	}

	/**
	 * Turns the same index into the block-state Rotation, so blocks are turned to match the frame:
	 * for example facing EAST gives index 3 and COUNTERCLOCKWISE_90.
	 */
	public static Rotation rotation(Plot plot)
	{
		return switch (rot(plot.facing))
		{
			case 1 -> Rotation.CLOCKWISE_90; case 2 -> Rotation.CLOCKWISE_180;
			case 3 -> Rotation.COUNTERCLOCKWISE_90; default -> Rotation.NONE;
		};
	}

	/**
	 * Places a block at once, rotated to the plot facing, with client update and known shape and
	 * no neighbour updates. The camp is laid with this, not through a job.
	 */
	private static void put(ServerLevel level, Build b, Rotation rot, int u, int y, int v, BlockState s)
	{
		level.setBlock(b.at(u, y, v), s.rotate(rot), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
	}

	/** 營地：四角樁、營火、帳篷、木料、石料、製圖台、燈柱 */
	private static void camp(ServerLevel level, Plot plot)
	{
		// Lays the camp in local coordinates: stakes at the four corners, a path at u 0, a
		// campfire and seats on the west (negative u), the tent near u -9 v 9, the log and stone
		// piles at u 4 to 8 v 5 to 6, the table at u 1 v 3 and a lamp post. Abyssal plots use dark
		// oak, deepslate and soul light instead.
		Build b = frame(level, plot); Rotation rot = rotation(plot);
		boolean abyss = plot.faction == FactionHelper.ABYSSAL;
		Block fence = abyss ? net.minecraft.world.level.block.Blocks.DARK_OAK_FENCE : net.minecraft.world.level.block.Blocks.SPRUCE_FENCE;
		Block log = abyss ? net.minecraft.world.level.block.Blocks.DARK_OAK_LOG : net.minecraft.world.level.block.Blocks.SPRUCE_LOG;
		BlockState torch = (abyss ? net.minecraft.world.level.block.Blocks.SOUL_TORCH
				: net.minecraft.world.level.block.Blocks.TORCH).defaultBlockState();

		//	四角樁與火把
		for (int[] s : STAKES)
		{
			// Stakes are fences with a torch on top. plan() later clears both levels of the same
			// STAKES positions, so the two must stay in step.
			put(level, b, rot, s[0], 0, s[1], fence.defaultBlockState());
			put(level, b, rot, s[0], 1, s[1], torch);
		}

		//	小徑、營火與坐木
		for (int v = -1; v <= 3; v++) put(level, b, rot, 0, -1, v, net.minecraft.world.level.block.Blocks.DIRT_PATH.defaultBlockState());
		put(level, b, rot, -4, 0, 6, (abyss ? net.minecraft.world.level.block.Blocks.SOUL_CAMPFIRE
				: net.minecraft.world.level.block.Blocks.CAMPFIRE).defaultBlockState().setValue(CampfireBlock.LIT, true));
		put(level, b, rot, -4, 0, 4, Build.axis(net.minecraft.world.level.block.Blocks.STRIPPED_SPRUCE_LOG, Direction.Axis.X));
		put(level, b, rot, -6, 0, 6, Build.axis(net.minecraft.world.level.block.Blocks.STRIPPED_SPRUCE_LOG, Direction.Axis.Z));
		tent(level, b, rot, -9, 9, abyss);

		//	木料堆與石料堆
		for (int[] o : new int[][] {{4, 5}, {5, 5}, {4, 6}, {5, 6}})
			put(level, b, rot, o[0], 0, o[1], Build.axis(log, Direction.Axis.X));
		put(level, b, rot, 4, 1, 5, Build.axis(log, Direction.Axis.X));
		put(level, b, rot, 5, 1, 6, Build.axis(log, Direction.Axis.X));
		for (int[] o : new int[][] {{7, 5}, {8, 5}, {7, 6}, {8, 6}})
			put(level, b, rot, o[0], 0, o[1], (abyss
					? net.minecraft.world.level.block.Blocks.COBBLED_DEEPSLATE : net.minecraft.world.level.block.Blocks.COBBLESTONE).defaultBlockState());
		put(level, b, rot, 7, 1, 5, (abyss
				? net.minecraft.world.level.block.Blocks.COBBLED_DEEPSLATE : net.minecraft.world.level.block.Blocks.COBBLESTONE).defaultBlockState());

		//	製圖台
		put(level, b, rot, 1, 0, 3, net.minecraft.world.level.block.Blocks.CARTOGRAPHY_TABLE.defaultBlockState());

		//	燈柱
		put(level, b, rot, 3, 0, 9, fence.defaultBlockState());
		put(level, b, rot, 3, 1, 9, fence.defaultBlockState());
		put(level, b, rot, 3, 2, 9, (abyss ? net.minecraft.world.level.block.Blocks.SOUL_LANTERN
				: net.minecraft.world.level.block.Blocks.LANTERN).defaultBlockState());
	}

	/**
	 * 帳篷：人字頂，末端封口，內置一床
	 */
	private static void tent(ServerLevel level, Build b, Rotation rot, int cu, int cv, boolean abyss)
	{
		// Rows run from cu back to cu - 3 along u, each 5 wide across v. Each cross-column gets
		// one cloth block at height 2 - |s|: the ridge at y 2 in the middle, the edges at y 0.
		// Only the last row also fills below the roof, which closes that end.
		BlockState cloth = (abyss ? net.minecraft.world.level.block.Blocks.WOOL.black()
				: net.minecraft.world.level.block.Blocks.WOOL.white()).defaultBlockState();
		BlockState ridge = (abyss ? net.minecraft.world.level.block.Blocks.WOOL.red()
				: net.minecraft.world.level.block.Blocks.WOOL.blue()).defaultBlockState();
		int w = 2;	//	半寬
		int len = 4;	//	長
		for (int t = 0; t < len; t++) for (int s = -w; s <= w; s++)
		{
			int u = cu - t, v = cv + s;
			int roof = w - Math.abs(s);	//	此列頂高
			for (int y = 0; y <= w; y++)
			{
				if (y == roof) put(level, b, rot, u, y, v, s == 0 ? ridge : cloth);
				else if (y < roof && t == len - 1) put(level, b, rot, u, y, v, cloth);
			}
		}
		BlockState bed = (abyss ? net.minecraft.world.level.block.Blocks.BED.red()
				: net.minecraft.world.level.block.Blocks.BED.blue()).defaultBlockState()
				.setValue(BedBlock.FACING, Direction.WEST);
		// A two-block bed: foot at (cu - 1, cv - 1) and head one further along at (cu - 2, cv -
		// 1). tentBed() returns that head cell for the camp's placement.
		put(level, b, rot, cu - 1, 0, cv - 1, bed.setValue(BedBlock.PART, BedPart.FOOT));
		put(level, b, rot, cu - 2, 0, cv - 1, bed.setValue(BedBlock.PART, BedPart.HEAD));
	}


	/** 屯地之建築師，不在則 null */
	public static EntityArchitect architect(ServerLevel level, Plot plot)
	{
		// Looks the architect up only by the stored UUID in this level. It gives null when it is
		// not loaded, is another entity type, or is dead.
		if (plot.architect == null) return null;
		Entity e = level.getEntity(plot.architect);
		return e instanceof EntityArchitect a && a.isAlive() ? a : null;
	}

	/**
	 * Stands the architect at local (0, 0, 3), next to the cartography table, turned toward the
	 * house side. Its UUID is stored after it is added, so architect() and keep() can find it
	 * again.
	 */
	private static void spawnArchitect(ServerLevel level, Plot plot, java.util.UUID owner)
	{
		Build b = frame(level, plot); BlockPos at = b.at(0, 0, 3);
		EntityArchitect a = new EntityArchitect(level);
		a.setLook(SoldierLook.random(new Random(level.getRandom().nextLong()), plot.faction));
		//	面向本地北
		float yaw = rotation(plot).rotate(Direction.NORTH).toYRot();
		a.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0);
		a.setYHeadRot(yaw); a.setYBodyRot(yaw);
		a.setPost(at);
		a.setOwner(owner);
		a.addTag("sc_architect");
		a.addTag(Battle.garrisonTag(plot.faction));
		a.setPermanentlyInvulnerable(true);
		a.setPersistenceRequired();
		a.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.DISMANTLE_HAMMER.get()));
		level.addFreshEntity(a);
		plot.architect = a.getUUID();
	}

	/** 以 NPC 之名發言 */
	static void say(ServerPlayer p, Entity who, Component line)
	{
		// Wraps the line in the guide.say message with the speaker's display name, sent only to
		// this player.
		p.sendSystemMessage(Component.translatable("chat.shincolle:guide.say",
				who.getDisplayName(), line).withStyle(ChatFormatting.AQUA));
	}

	/** 每秒：重派遷址任務、續建、補回建築師 */
	private static void keep(MinecraftServer server)
	{
		// Runs once per second for online players. A plot with resettle set and no active mission
		// gets a new home mission first. The remaining work is only for placed plots in the
		// player's dimension, with the player within 128 blocks of a ticking center.
		HomeData d = HomeData.get(server);
		for (ServerPlayer p : server.getPlayerList().getPlayers())
		{
			//	遷址選定後，無任務時重派建家任務
			Plot plot = d.plot(p.getUUID());
			if (plot != null && plot.resettle && !StoryHelper.story(p).mission.active())
			{
				plot.resettle = false; d.setDirty();
				order(p, p, plot.faction);
			}
			if (plot == null || plot.stage == PLANNED || !p.level().dimension().identifier().toString().equals(plot.dim)) continue;
			ServerLevel level = p.level();
			BlockPos c = new BlockPos(plot.x, plot.y, plot.z);
			if (p.blockPosition().distSqr(c) > 128 * 128 || !level.isPositionEntityTicking(c)) continue;
			//	工單不在記憶體中（如重啟後）則重開
			if (plot.stage == BUILDING && !JOBS.containsKey(p.getUUID())) start(level, plot, p.getUUID());
			//	建築師不在則找回或重生
			if (architect(level, plot) == null && server.getTickCount() % 200 == 11
					&& p.blockPosition().distSqr(c) < 40 * 40
					&& level.isPositionEntityTicking(frame(level, plot).at(0, 0, 3)))
			{
				List<EntityArchitect> found = level.getEntitiesOfClass(EntityArchitect.class,
						new AABB(c).inflate(20), a -> p.getUUID().equals(a.getOwner()));
				if (!found.isEmpty()) plot.architect = found.get(0).getUUID();
				else spawnArchitect(level, plot, p.getUUID());
				d.setDirty();
			}
		}
	}

	//	建材 ——

	/** 木材值：原木 4、木板 1 */
	public static int woodOf(ItemStack s)
	{
		// A log is worth 4 wood and a plank 1. Anything else is worth nothing.
		if (s.isEmpty()) return 0;
		if (s.is(ItemTags.LOGS)) return 4;
		return s.is(ItemTags.PLANKS) ? 1 : 0;
	}

	/**
	 * Extra stone items counted on top of the two item tags.
	 */
	private static final Set<Item> STONES = Set.of(Items.STONE, Items.DEEPSLATE, Items.STONE_BRICKS,
			Items.MOSSY_COBBLESTONE, Items.ANDESITE, Items.DIORITE, Items.GRANITE, Items.TUFF, Items.SMOOTH_STONE,
			Items.POLISHED_ANDESITE, Items.POLISHED_DIORITE, Items.POLISHED_GRANITE, Items.DEEPSLATE_BRICKS,
			Items.POLISHED_DEEPSLATE, Items.BLACKSTONE, Items.CALCITE);

	/** 石材值：每塊 1 */
	public static int stoneOf(ItemStack s)
	{
		// One point per item when it is in either stone tag or in STONES.
		if (s.isEmpty()) return 0;
		return s.is(ItemTags.STONE_CRAFTING_MATERIALS) || s.is(ItemTags.STONE_TOOL_MATERIALS)
				|| STONES.contains(s.getItem()) ? 1 : 0;
	}

	/** 身上所帶之木、石 */
	public static int[] carried(Player p)
	{
		// Adds up wood and stone value across the main inventory, counting each stack's size.
		int w = 0, s = 0;
		for (ItemStack st : p.getInventory().getNonEquipmentItems())
		{
			w += woodOf(st) * st.getCount();
			s += stoneOf(st) * st.getCount();
		}
		return new int[] {w, s};
	}

	/** 木石足夠之最高等級 */
	public static int tierOf(int wood, int stone)
	{
		// Returns the highest tier whose wood and stone needs are both met. For 120 wood and 100
		// stone, tier 2 (112, 96) is met and tier 3 (176, 128) is not, so the result is 2.
		int t = 0;
		for (int k = 1; k < WOOD.length; k++) if (wood >= WOOD[k] && stone >= STONE[k]) t = k;
		return t;
	}

	/** 所選之等級 */
	public static int target(Plot plot) { return Math.max(1, Math.min(WOOD.length - 1, plot.want)); }

	/** 管理員選擇房屋等級 */
	public static void choose(ServerPlayer p, EntityArchitect a, int tier)
	{
		// Only the owner, and only while at CAMP, may change the target tier. The value is clamped
		// to 1 to 4.
		Plot plot = plot(p);
		if (plot == null || plot.stage != CAMP || !p.getUUID().equals(a.getOwner())) return;
		plot.want = Math.max(1, Math.min(WOOD.length - 1, tier));
		HomeData.get(p.level().getServer()).setDirty();
	}

	/**
	 * True when the stock covers the target tier, clamped so that want values out of range still
	 * index WOOD/STONE.
	 */
	public static boolean hasAll(Plot plot)
	{
		int t = target(plot);
		return plot.wood >= WOOD[t] && plot.stone >= STONE[t];
	}

	/** 交建材，只取所缺 */
	public static void give(ServerPlayer p, EntityArchitect a)
	{
		// Takes only what is still missing for the target tier. Wood is taken in whole items,
		// rounded up: needing 10 wood from logs takes 3 logs, that is 12 wood. Extra wood or stone
		// is capped at the tier-4 totals and handed back as planks and cobblestone when building
		// starts.
		Plot plot = plot(p);
		if (plot == null || plot.stage != CAMP || !p.getUUID().equals(a.getOwner())) return;
		int next = target(plot);
		int needW = Math.max(0, WOOD[next] - plot.wood), needS = Math.max(0, STONE[next] - plot.stone);
		if (needW <= 0 && needS <= 0) { say(p, a, Component.translatable("chat.shincolle:home.enough")); return; }
		int gotW = 0, gotS = 0;
		Inventory inv = p.getInventory();
		for (ItemStack st : inv.getNonEquipmentItems())
		{
			int w = woodOf(st);
			// A wood item is never also taken as stone, even once the wood need is met.
			if (w > 0)
			{
				if (gotW >= needW) continue;
				int take = Math.min(st.getCount(), (needW - gotW + w - 1) / w);	//	向上取整
				gotW += take * w; st.shrink(take);
				continue;
			}
			if (stoneOf(st) > 0 && gotS < needS)
			{
				int take = Math.min(st.getCount(), needS - gotS);
				gotS += take; st.shrink(take);
			}
		}
		// Nothing matched: the stock and inventory are left as they are and the architect says so.
		if (gotW == 0 && gotS == 0) { say(p, a, Component.translatable("chat.shincolle:home.nothing")); return; }
		plot.wood = Math.min(WOOD[WOOD.length - 1], plot.wood + gotW);
		plot.stone = Math.min(STONE[STONE.length - 1], plot.stone + gotS);
		HomeData.get(p.level().getServer()).setDirty();
		inv.setChanged();
		p.sendSystemMessage(Component.translatable("chat.shincolle:home.given", gotW, gotS)
				.withStyle(ChatFormatting.GREEN));
		if (hasAll(plot)) say(p, a, Component.translatable("dialog.shincolle.architect.ready", houseName(next)));
		ServerLevel level = p.level();
		level.playSound(null, a.getX(), a.getY(), a.getZ(), SoundEvents.WOOD_PLACE, SoundSource.NEUTRAL, 1, 0.9F);
		MaleVoices.thank(a);
		level.playSound(null, a.getX(), a.getY(), a.getZ(), SoundEvents.STONE_PLACE, SoundSource.NEUTRAL, 1, 1.1F);
		a.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
	}

	/** 開工；多出之建材歸還 */
	public static void build(ServerPlayer p, EntityArchitect a)
	{
		// Starts building the target tier once the stock covers it. Any surplus is returned first.
		// The stock is then reset to zero and the stage becomes BUILDING before the job is
		// created.
		Plot plot = plot(p);
		if (plot == null || plot.stage != CAMP || !p.getUUID().equals(a.getOwner())) return;
		int tier = target(plot);
		int missW = Math.max(0, WOOD[tier] - plot.wood), missS = Math.max(0, STONE[tier] - plot.stone);
		if (missW > 0 || missS > 0)
		{
			say(p, a, Component.translatable("chat.shincolle:home.missing", missW, missS));
			return;
		}
		// Surplus example: tier 1 with 52 wood and 80 stone returns 4 oak planks and 8
		// cobblestone.
		int backW = plot.wood - WOOD[tier], backS = plot.stone - STONE[tier];
		if (backW > 0 || backS > 0)
		{
			if (backW > 0) giveBack(p, new ItemStack(Items.OAK_PLANKS, backW));
			if (backS > 0) giveBack(p, new ItemStack(Items.COBBLESTONE, backS));
			p.sendSystemMessage(Component.translatable("chat.shincolle:home.back", backW, backS)
					.withStyle(ChatFormatting.GRAY));
		}
		plot.tier = tier; plot.wood = 0; plot.stone = 0; plot.stage = BUILDING;
		HomeData.get(p.level().getServer()).setDirty();
		say(p, a, Component.translatable("chat.shincolle:home.start", houseName(tier)));
		start(p.level(), plot, p.getUUID());
	}

	/** 分疊放入背包，滿則掉地 */
	private static void giveBack(ServerPlayer p, ItemStack st)
	{
		// Splits the returned stack into full stacks so each can be added. For 100 planks that is
		// 64 then 36, and any part that does not fit is dropped at the player.
		while (!st.isEmpty())
		{
			ItemStack part = st.split(st.getMaxStackSize());
			if (!p.getInventory().add(part)) LegacyEntities.drop(p, part);
		}
	}

	/**
	 * Tier values outside 1 to 4 are clamped to the nearest house name.
	 */
	public static Component houseName(int tier)
	{
		return Component.translatable("gui.shincolle:arch.house." + Math.max(1, Math.min(4, tier)));
	}

	/** 建築師對話之資料 */
	public static void dialog(ServerPlayer p, EntityArchitect a, CompoundTag t)
	{
		// Fills the architect screen's tag. A player who is not the architect's owner, or has no
		// plot, gets only Mine = false and a line naming the owner. The owner also gets stock,
		// carried amounts, tier needs, work state and a recipe grid for each PLAN_BLOCKS entry
		// under keys p0, p1 and so on.
		Plot plot = plot(p);
		boolean mine = plot != null && p.getUUID().equals(a.getOwner());
		t.putBoolean("Mine", mine);
		if (!mine)
		{
			ServerPlayer o = a.getOwner() == null ? null : p.level().getServer().getPlayerList().getPlayer(a.getOwner());
			Component who = o != null ? o.getDisplayName()
					: Component.translatable("dialog.shincolle.architect.someone");
			t.putString("Line", StoryHelper.json(Component.translatable("dialog.shincolle.architect.other", who)));
			return;
		}
		int[] carry = carried(p);
		int next = target(plot);
		boolean ready = hasAll(plot);
		t.putInt("Stage", plot.stage);
		t.putInt("Wood", plot.wood); t.putInt("Stone", plot.stone);
		t.putInt("CarryWood", carry[0]); t.putInt("CarryStone", carry[1]);
		// Now holds the ready tier or 0, so the screen can tell "can build now" apart from the
		// next tier to aim for.
		t.putInt("Now", ready ? next : 0);
		t.putInt("NextTier", next);
		t.putInt("MaxTier", WOOD.length - 1);
		t.putInt("NeedWood", WOOD[next]); t.putInt("NeedStone", STONE[next]);
		// Giving is offered only when a still-missing material is also being carried.
		t.putBoolean("CanGive", plot.wood < WOOD[next] && carry[0] > 0 || plot.stone < STONE[next] && carry[1] > 0);
		Component line = switch (plot.stage)
		{
			case CAMP -> ready ? Component.translatable("dialog.shincolle.architect.ready", houseName(next))
					: Component.translatable("dialog.shincolle.architect.hello");
			case BUILDING -> Component.translatable("dialog.shincolle.architect.building");
			default -> Component.translatable("dialog.shincolle.architect.done");
		};
		t.putString("Line", StoryHelper.json(line));
		t.putIntArray("Works", plot.works);
		t.putInt("Machines", plot.machines);
		CompoundTag rec = new CompoundTag();
		for (int k = 0; k < PLAN_BLOCKS.length; k++)
			rec.put("p" + k, RecipeGrid.tag(p.level(), PLAN_BLOCKS[k].get().asItem()));
		t.put("Recipes", rec);
	}

	/** 對話中顯示配方之方塊 */
	@SuppressWarnings("unchecked")
	private static final Supplier<Block>[] PLAN_BLOCKS = new Supplier[] {() -> ModBlocks.SMALL_SHIPYARD.get(),
			() -> ModBlocks.BlockHealingCapsule, () -> ModBlocks.CRANE.get(), () -> ModBlocks.COMPRESSED_GRUDGE_BLOCK.get(),
			() -> ModBlocks.ADMIRAL_DESK.get(), () -> ModBlocks.BlockFlightStation, () -> ModBlocks.BlockTeleporter};

	//	建造 ——

	/** 逐塊建造之工單 */
	private static final class Job
	{
		/**
		 * `at` and `st` are parallel lists, one placement per index. `next` is the index of the
		 * next unplaced entry, and `ticks` counts the ticks the job actually ran.
		 */
		final UUID owner;
		final ServerLevel level;
		final List<BlockPos> at = new ArrayList<>();
		final List<BlockState> st = new ArrayList<>();
		int next, ticks;

		Job(UUID owner, ServerLevel level) { this.owner = owner; this.level = level; }
	}

	/**
	 * The whole block list is made up front from the current world and plot. Putting it in JOBS
	 * replaces any earlier job for the same owner.
	 */
	private static void start(ServerLevel level, Plot plot, UUID owner)
	{
		Job j = new Job(owner, level);
		plan(level, plot, j);
		JOBS.put(owner, j);
	}

	/** 每 tick 放 PER_TICK 塊，放完則完工 */
	private static void jobs(MinecraftServer server)
	{
		// Advances each job by PER_TICK entries. A list of 600 entries therefore takes 150 running
		// ticks. A job whose plot is gone or no longer BUILDING is dropped; one whose center is
		// not entity-ticking waits without losing progress.
		if (JOBS.isEmpty()) return;
		HomeData d = HomeData.get(server);
		for (Iterator<Map.Entry<UUID, Job>> it = JOBS.entrySet().iterator(); it.hasNext(); )
		{
			Job j = it.next().getValue();
			Plot plot = d.plot(j.owner);
			if (plot == null || plot.stage != BUILDING) { it.remove(); continue; }
			if (!j.level.isPositionEntityTicking(new BlockPos(plot.x, plot.y, plot.z))) continue;
			j.ticks++;
			BlockPos last = null;
			for (int k = 0; k < PER_TICK && j.next < j.at.size(); k++)
			{
				last = j.at.get(j.next);
				lay(j, j.next++);
			}
			//	建築師望向工處並揮錘
			EntityArchitect a = architect(j.level, plot);
			// Every 8 running ticks the architect looks at the last block laid and swings its
			// hammer.
			if (a != null && last != null && j.ticks % 8 == 0)
			{
				a.getLookControl().setLookAt(last.getX() + 0.5, last.getY() + 0.5, last.getZ() + 0.5);
				a.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
			}
			// Removed through the iterator before finish() so the map is never changed outside the
			// iterator while looping.
			if (j.next >= j.at.size()) { it.remove(); finish(server, j, plot); }
		}
	}

	/** 須依鄰塊更新形狀者：柵欄、玻璃板、牆、樓梯 */
	private static boolean joins(BlockState s)
	{
		// Fences, panes, walls and stairs are stored in their default shape, so they must be
		// reshaped from their neighbours when laid.
		Block b = s.getBlock();
		return b instanceof CrossCollisionBlock || b instanceof WallBlock || b instanceof StairBlock;
	}

	/**
	 * Sets with flag 3 (neighbour and client updates), unlike put() and flatten. Air entries only
	 * clear a cell, with no particles or sound. Place sounds play on every second index to limit
	 * noise.
	 */
	private static void lay(Job j, int i)
	{
		BlockPos pos = j.at.get(i);
		BlockState s = j.st.get(i);
		if (joins(s)) s = Block.updateFromNeighbourShapes(s, j.level, pos);
		j.level.setBlock(pos, s, 3);
		if (s.isAir()) return;
		j.level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s), pos.getX() + 0.5, pos.getY() + 0.5,
				pos.getZ() + 0.5, 3, 0.3, 0.3, 0.3, 0.02);
		if ((i & 1) == 0)
			j.level.playSound(null, pos, s.getSoundType().getPlaceSound(), SoundSource.BLOCKS, 0.7F,
					0.9F + j.level.getRandom().nextFloat() * 0.2F);
	}

	/** 完工：登記基地，通知管理員 */
	private static void finish(MinecraftServer server, Job j, Plot plot)
	{
		// Marks the plot BUILT, records the build time, starts Visits and silences BaseWorks for
		// 140 ticks. It then registers the raid base at local (0, 0, -1), just outside the door.
		plot.stage = BUILT;
		plot.builtAt = server.overworld().getGameTime();
		Visits.owe(plot, 0, server.overworld().getGameTime());
		HomeData.get(server).setDirty();
		BaseWorks.quiet(j.owner, server.overworld().getGameTime() + 140L);
		Build b = frame(j.level, plot);
		BlockPos door = b.at(0, 0, -1);
		ServerPlayer p = server.getPlayerList().getPlayer(j.owner);
		if (p == null)
		{
			//	離線則直接登記基地與下次襲擊
			long next = server.overworld().getGameTime() + (long)(ConfigHandler.raidIntervalDays * 24000.0);
			RaidData.get(server).setBase(j.owner, plot.dim, door, next);
			return;
		}
		RaidHelper.setBase(p, door);
		EntityArchitect a = architect(j.level, plot);
		if (a != null) say(p, a, Component.translatable("chat.shincolle:home.done"));
		Notice.send(p, Component.translatable("gui.shincolle:notice.home.title"),
				Component.translatable("gui.shincolle:notice.home.line"), a, plot.faction == FactionHelper.ABYSSAL ? 0xE04050 : 0x5AA0FF);
		j.level.playSound(null, door, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.8F, 1);
	}

	/** 帳篷之床頭 */
	public static BlockPos tentBed(ServerLevel level, Plot plot)
	{
		// Gives null while PLANNED. From CAMP on it gives the tent bed's head cell, local (-11, 0,
		// 8), which stays fixed even after the camp is cleared.
		if (plot.stage < CAMP) return null;
		return frame(level, plot).at(-11, 0, 8);
	}

	/** 房屋之床頭 */
	public static BlockPos ownBed(ServerLevel level, Plot plot)
	{
		// Repeats plan()'s size rules to find the bed head, so both must change together. Tier 1:
		// width 7 gives half 3, depth 7 gives vb = -8, so the head is at local (-2, 0, -7).
		if (plot.stage != BUILT) return null;
		Build b = frame(level, plot);
		int tier = Math.max(1, Math.min(4, plot.tier));
		int w = tier == 1 ? 7 : tier == 4 ? 11 : 9;
		int dd = tier <= 2 ? 7 : 9;
		int half = (w - 1) / 2;
		int vb = -2 - (dd - 1);
		return b.at(-(half - 1), 0, vb + 1);
	}

	/**
	 * Stores the world position and the rotated state. Placement order is the order of add()
	 * calls, so later entries overwrite earlier ones at the same cell.
	 */
	private static void add(Job j, Build b, Rotation rot, int u, int y, int v, BlockState s)
	{
		j.at.add(b.at(u, y, v));
		j.st.add(s.rotate(rot));
	}

	/** 房屋之方塊表，依等級 */
	static void plan(ServerLevel level, Plot plot, Job j)
	{
		// Lists every placement of the house for the plot's tier in order: clear the camp, floor,
		// walls, roof, door and lights, furniture, path, west stone strip, flight station, and
		// from tier 3 a garden. Sizes are 7×7 for tier 1, 9×7 for tier 2, 9×9 for tier 3 and 11×9
		// for tier 4, width by depth.
		Build b = frame(level, plot); Rotation rot = rotation(plot);
		int tier = Math.max(1, Math.min(4, plot.tier));
		int w = tier == 1 ? 7 : tier == 4 ? 11 : 9;	//	寬
		int dd = tier <= 2 ? 7 : 9;	//	深
		boolean abyss = plot.faction == FactionHelper.ABYSSAL;
		BlockState log = Build.axis(abyss ? Blocks.DARK_OAK_LOG : Blocks.SPRUCE_LOG, Direction.Axis.Y);
		BlockState planks = (abyss ? Blocks.DARK_OAK_PLANKS : Blocks.SPRUCE_PLANKS).defaultBlockState();
		BlockState stone = (abyss ? Blocks.COBBLED_DEEPSLATE : Blocks.COBBLESTONE).defaultBlockState();
		Block roof = abyss ? Blocks.DEEPSLATE_TILE_STAIRS : Blocks.SPRUCE_STAIRS;
		BlockState ridge = (abyss ? Blocks.DEEPSLATE_TILES : Blocks.SPRUCE_PLANKS).defaultBlockState();
		BlockState cap = Build.slab(abyss ? Blocks.DEEPSLATE_TILE_SLAB : Blocks.SPRUCE_SLAB, false);
		BlockState pane = (abyss ? Blocks.STAINED_GLASS_PANE.gray() : Blocks.GLASS_PANE).defaultBlockState();
		BlockState air = Blocks.AIR.defaultBlockState();
		int half = (w - 1) / 2;
		// The front wall is at v = -2 and the back wall deeper at negative v. With depth 9, vb =
		// -10 and mid = -6; with depth 7, vb = -8 and mid = -5.
		int vf = -2, vb = vf - (dd - 1), mid = (vb + vf) / 2;	//	前牆、後牆、中線

		//	拆營：四角樁與木石堆
		for (int[] s : STAKES) { add(j, b, rot, s[0], 1, s[1], air); add(j, b, rot, s[0], 0, s[1], air); }
		// Clears the two pile levels, top first, so nothing is left floating.
		for (int u = 4; u <= 8; u++) for (int v = 5; v <= 6; v++) for (int y = 1; y >= 0; y--)
			add(j, b, rot, u, y, v, air);

		//	地板：外圈石、內木板
		for (int v = vf; v >= vb; v--) for (int u = -half; u <= half; u++)
			add(j, b, rot, u, -1, v, Math.abs(u) != half && v != vf && v != vb ? planks : stone);

		//	牆：角柱原木、底層石、窗、門洞
		for (int y = 0; y <= 2; y++) for (int v = vf; v >= vb; v--) for (int u = -half; u <= half; u++)
		{
			boolean ring = Math.abs(u) == half || v == vf || v == vb;
			if (!ring) continue;
			boolean corner = Math.abs(u) == half && (v == vf || v == vb);
			// Leaves the two-high door gap empty here; the door halves are added later in the
			// list.
			if (u == 0 && v == vf && y <= 1) continue;
			// Side windows sit two in from front and back, plus one at mid for deep houses. The
			// front has two at u ±2 and the back one at u 0; corners never get a window.
			boolean window = y == 1 && !corner && (Math.abs(u) == half
					&& (v == vf - 2 || v == vb + 2 || dd >= 9 && v == mid)
					|| v == vf && Math.abs(u) == 2 || v == vb && u == 0);
			add(j, b, rot, u, y, v, window ? pane : corner ? log : y == 0 ? stone : planks);
		}

		//	屋頂：兩側樓梯，山牆木板
		for (int k = 0; k <= half; k++)
		{
			// Each layer k rises one block and steps one block in. It starts at half + 1, one past
			// the wall, and overhangs the front and back by one. Between the slopes it fills the
			// front and back gables with planks. For half 3 the roof runs from y 3 to 6.
			int y = 3 + k, uu = half + 1 - k;
			for (int v = vf + 1; v >= vb - 1; v--)
			{
				add(j, b, rot, -uu, y, v, Build.stairs(roof, Direction.EAST, false));
				add(j, b, rot, uu, y, v, Build.stairs(roof, Direction.WEST, false));
			}
			for (int u = -(uu - 1); u <= uu - 1; u++)
			{
				add(j, b, rot, u, y, vf, planks);
				add(j, b, rot, u, y, vb, planks);
			}
		}
		for (int v = vf + 1; v >= vb - 1; v--)
		{
			// Ridge row at y 3 + half over u 0 with a bottom slab above it, both running the full
			// overhang length.
			add(j, b, rot, 0, 3 + half, v, ridge);
			add(j, b, rot, 0, 4 + half, v, cap);
		}

		//	門、火把、吊燈
		BlockState door = (abyss ? Blocks.DARK_OAK_DOOR : Blocks.SPRUCE_DOOR).defaultBlockState()
				.setValue(DoorBlock.FACING, Direction.NORTH).setValue(DoorBlock.HINGE, DoorHingeSide.LEFT);
		add(j, b, rot, 0, 0, vf, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
		add(j, b, rot, 0, 1, vf, door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
		BlockState torch = (abyss ? Blocks.SOUL_WALL_TORCH : Blocks.WALL_TORCH).defaultBlockState()
				.setValue(WallTorchBlock.FACING, Direction.SOUTH);
		// Wall torches sit on the outer front, one block to each side of the door.
		add(j, b, rot, -1, 1, vf + 1, torch);
		add(j, b, rot, 1, 1, vf + 1, torch);
		// The lantern hangs one block below the ridge, over the middle of the house.
		add(j, b, rot, 0, 2 + half, mid, Build.hanging(abyss ? Blocks.SOUL_LANTERN : Blocks.LANTERN));

		//	家具
		BlockState bed = (abyss ? Blocks.BED.red() : Blocks.BED.blue()).defaultBlockState()
				.setValue(BedBlock.FACING, Direction.NORTH);
		// Bed along the west inner wall near the back, head toward the back wall at vb + 1;
		// ownBed() returns that head cell.
		add(j, b, rot, -(half - 1), 0, vb + 2, bed.setValue(BedBlock.PART, BedPart.FOOT));
		add(j, b, rot, -(half - 1), 0, vb + 1, bed.setValue(BedBlock.PART, BedPart.HEAD));
		add(j, b, rot, half - 1, 0, vb + 1, Build.facing(Blocks.CHEST, Direction.SOUTH));
		add(j, b, rot, half - 1, 0, vb + 2, Blocks.CRAFTING_TABLE.defaultBlockState());
		add(j, b, rot, half - 1, 0, vb + 3, Build.facing(Blocks.FURNACE, Direction.WEST));
		add(j, b, rot, -(half - 1) + 1, 0, vb + 2,
				(abyss ? Blocks.CARPET.red() : Blocks.CARPET.blue()).defaultBlockState());
		// Higher tiers only add furniture; the lower-tier pieces stay in place.
		if (tier >= 2)
			add(j, b, rot, -(half - 1), 0, vf - 1,
					Blocks.BARREL.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP));
		if (tier >= 3)
		{
			add(j, b, rot, half - 1, 0, vf - 1, Blocks.BOOKSHELF.defaultBlockState());
			add(j, b, rot, half - 1, 1, vf - 1, Blocks.BOOKSHELF.defaultBlockState());
		}
		if (tier >= 4)
		{
			add(j, b, rot, -(half - 1), 0, mid, Build.facing(Blocks.CHEST, Direction.EAST));
			add(j, b, rot, half - 1, 0, mid,
					Blocks.SMOKER.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST));
		}

		//	門前小徑
		for (int v = vf + 1; v <= 3; v++) add(j, b, rot, 0, -1, v, Blocks.DIRT_PATH.defaultBlockState());

		//	西側石帶：清空上方，鋪石
		BlockState strip = (abyss ? Blocks.COBBLED_DEEPSLATE : Blocks.STONE_BRICKS).defaultBlockState();
		BlockState line = (abyss ? Blocks.POLISHED_DEEPSLATE : Blocks.SMOOTH_STONE).defaultBlockState();
		// Strip over u -11 to -9 and v -10 to 5. It clears each column from a height of 12 to 96
		// above local ground down to y 0, reading the world while the plan is made, then lays
		// paving. The middle column u -10 uses the line block except where v is a multiple of 3;
		// floorMod keeps that true for negative v.
		for (int v = -10; v <= 5; v++) for (int u = -11; u <= -9; u++)
		{
			BlockPos col = b.at(u, 0, v);
			int top = Math.min(96, Math.max(12,
					level.getHeight(Heightmap.Types.MOTION_BLOCKING, col.getX(), col.getZ()) - col.getY()));
			for (int y = top; y >= 0; y--) if (!b.get(u, y, v).isAir()) add(j, b, rot, u, y, v, air);
			add(j, b, rot, u, -1, v, u == -10 && Math.floorMod(v, 3) != 0 ? line : strip);
		}
		//	飛行站
		add(j, b, rot, -10, -1, -11, strip);
		for (int y = 3; y >= 1; y--) add(j, b, rot, -10, y, -11, air);
		add(j, b, rot, -10, 0, -11, ModBlocks.BlockFlightStation.defaultBlockState());
		if (tier < 3) return;

		//	菜園：農田、水坑、作物、圍欄、柵門、堆肥桶
		Block fence = abyss ? Blocks.DARK_OAK_FENCE : Blocks.SPRUCE_FENCE;
		Block gate = abyss ? Blocks.DARK_OAK_FENCE_GATE : Blocks.SPRUCE_FENCE_GATE;
		// The garden lies three blocks east of the house wall, starting one row in from the back:
		// a 4 × 5 bed. For tier 3 (half 4, vb -10) it spans u 7 to 10 and v -9 to -5.
		int gu0 = half + 3, gu1 = gu0 + 3, gv0 = vb + 1, gv1 = gv0 + 4;
		CropBlock[] crops = {(CropBlock)Blocks.WHEAT, (CropBlock)Blocks.CARROTS, (CropBlock)Blocks.POTATOES};
		for (int v = gv0; v <= gv1; v++) for (int u = gu0; u <= gu1; u++)
		{
			boolean pool = u == gu0 + 1 && v == gv0 + 2;
			// One water cell at (gu0 + 1, gv0 + 2) keeps the farmland wet; every other cell is
			// fully moist farmland.
			add(j, b, rot, u, -1, v, pool ? Blocks.WATER.defaultBlockState()
					: Blocks.FARMLAND.defaultBlockState().setValue(FarmlandBlock.MOISTURE, 7));
		}
		for (int v = gv0; v <= gv1; v++) for (int u = gu0; u <= gu1; u++)
		{
			if (u == gu0 + 1 && v == gv0 + 2) continue;
			// Crops go in rows by v: wheat, carrots, potatoes, then repeat, each at a random age
			// from 1 to 4. The water cell is skipped.
			CropBlock c = crops[Math.floorMod(v - gv0, crops.length)];
			add(j, b, rot, u, 0, v, c.getStateForAge(1 + level.getRandom().nextInt(4)));
		}
		for (int v = gv0 - 1; v <= gv1 + 1; v++) for (int u = gu0 - 1; u <= gu1 + 1; u++)
		{
			// Only the ring one block outside the bed is fenced. A gate sits on the south side at
			// gu0 + 1 and a composter at the north-east corner.
			if (u != gu0 - 1 && u != gu1 + 1 && v != gv0 - 1 && v != gv1 + 1) continue;
			BlockState s;
			if (u == gu0 + 1 && v == gv1 + 1) s = gate.defaultBlockState().setValue(FenceGateBlock.FACING, Direction.SOUTH);
			else if (u == gu1 + 1 && v == gv0 - 1) s = Blocks.COMPOSTER.defaultBlockState();
			else s = fence.defaultBlockState();
			add(j, b, rot, u, 0, v, s);
		}
	}

	/** 一位管理員之屯地 */
	public static class Plot
	{
		/**
		 * Persistent state for one player's home. x, y and z are the center and are rewritten by
		 * prepare() to the flattened spot.
		 */
		public int x, y, z;
		/**
		 * Horizontal 2D data value of the direction the camp faces; the default 2 is NORTH.
		 */
		public int facing = 2;
		public int faction, stage, wood, stone, tier;
		public int want = 1;
		/**
		 * Default for a new plot; Plot.load instead falls back to an empty string when no Dim is
		 * saved.
		 */
		public String dim = "minecraft:overworld";
		public UUID architect;
		public int farmland;
		public long hungryToldAt;
		public boolean greeted;
		public int[] works = new int[6];
		public long[] workAt = new long[6];
		public int seen, lost;
		public long armoryAt, guardAt, farmerAt;
		public ListTag residents = new ListTag();
		public int rank;
		public long trainAt, settlerAt;
		public int machines, machinesDone, asked;
		public long askedAt, lookedAt, runway, visitAt, visitorAt, visitorTalkedAt;
		public int visitKind;
		public String visitor;
		public boolean visitorTalked, visitorLeaving;
		public String leader;
		public long leaderAt, leaderLook, fedAt, needAskedAt;
		public int leaderLost, training, hungry, needAsked;
		public int needKind = -1;
		public ListTag guards = new ListTag();
		public ListTag fallen = new ListTag();
		public boolean moving, resettle;
		/**
		 * oldCenter is a packed BlockPos, with 0 read as "no old center" by here(). movedAt and
		 * builtAt are overworld game times.
		 */
		public long movedAt, oldCenter, builtAt;
		public ListTag wreck = new ListTag();
		public boolean wreckPending;
		public long rescueAt, rescuerLeaves;
		public String rescuer;

		public BlockPos center() { return new BlockPos(x, y, z); }

		CompoundTag save()
		{
			CompoundTag t = new CompoundTag();
			// Eleven ints packed by position; load() unpacks them by the same indices, so the
			// order must stay fixed.
			t.putIntArray("Pos", new int[] {x, y, z, facing, faction, stage, wood, stone, tier, seen, lost});
			t.putString("Dim", dim);
			t.putInt("Want", want);
			// Null strings and UUIDs are left out and read back as null.
			if (architect != null) t.store("Architect", UUIDUtil.CODEC, architect);
			t.putBoolean("Greeted", greeted);
			t.putIntArray("Works", works);
			t.putLongArray("WorkAt", workAt);
			t.putLongArray("Clocks", new long[] {armoryAt, guardAt, farmerAt});
			t.put("Residents", residents);
			t.putInt("Rank", rank);
			t.putInt("Farmland", farmland);
			t.putLong("HungryToldAt", hungryToldAt);
			t.putLong("TrainAt", trainAt);
			t.putLong("SettlerAt", settlerAt);
			t.putIntArray("Machines", new int[] {machines, machinesDone, asked, visitKind});
			t.putLongArray("MachineClocks", new long[] {askedAt, lookedAt, visitAt, visitorAt, visitorTalkedAt});
			t.putLong("Runway", runway);
			if (visitor != null) t.putString("Visitor", visitor);
			t.putBoolean("VisitorTalked", visitorTalked);
			t.putBoolean("VisitorLeaving", visitorLeaving);
			if (leader != null) t.putString("Leader", leader);
			t.putLongArray("BarracksClocks", new long[] {leaderAt, leaderLook, fedAt, needAskedAt});
			t.putIntArray("BarracksState", new int[] {leaderLost, training, hungry, needAsked, needKind});
			t.put("Guards", guards);
			t.put("Fallen", fallen);
			t.putBoolean("Moving", moving);
			t.putBoolean("Resettle", resettle);
			t.putLongArray("Moved", new long[] {movedAt, oldCenter});
			t.putLongArray("War", new long[] {builtAt, rescueAt, rescuerLeaves});
			if (!wreck.isEmpty()) t.put("Wreck", wreck);
			t.putBoolean("WreckPending", wreckPending);
			if (rescuer != null) t.putString("Rescuer", rescuer);
			return t;
		}

		static Plot load(CompoundTag t)
		{
			Plot p = new Plot();
			// A Pos array shorter than 11 leaves the coordinates, stage and stock at their zero
			// defaults.
			int[] a = t.getIntArray("Pos").orElse(new int[0]);
			if (a.length >= 11)
			{
				p.x = a[0]; p.y = a[1]; p.z = a[2]; p.facing = a[3]; p.faction = a[4]; p.stage = a[5];
				p.wood = a[6]; p.stone = a[7]; p.tier = a[8]; p.seen = a[9]; p.lost = a[10];
			}
			p.dim = t.getStringOr("Dim", "");
			// When no Want is saved, the target is the highest tier the saved stock covers,
			// clamped to 1 to 4.
			p.want = Math.max(1, Math.min(4, t.getIntOr("Want", Home.tierOf(p.wood, p.stone))));
			if (t.read("Architect", UUIDUtil.CODEC).isPresent())
				p.architect = t.read("Architect", UUIDUtil.CODEC).orElse(null);
			p.greeted = t.getBooleanOr("Greeted", false);
			int[] w = t.getIntArray("Works").orElse(new int[0]);
			// Copies only as many entries as both arrays hold, so saved arrays that are shorter or
			// longer than 6 still load.
			System.arraycopy(w, 0, p.works, 0, Math.min(w.length, p.works.length));
			long[] wa = t.getLongArray("WorkAt").orElse(new long[0]);
			System.arraycopy(wa, 0, p.workAt, 0, Math.min(wa.length, p.workAt.length));
			long[] c = t.getLongArray("Clocks").orElse(new long[0]);
			if (c.length >= 3) { p.armoryAt = c[0]; p.guardAt = c[1]; p.farmerAt = c[2]; }
			p.residents = t.getListOrEmpty("Residents");
			p.rank = t.getIntOr("Rank", 0);
			p.farmland = t.getIntOr("Farmland", 0);
			p.hungryToldAt = t.getLongOr("HungryToldAt", 0L);
			p.trainAt = t.getLongOr("TrainAt", 0L);
			p.settlerAt = t.getLongOr("SettlerAt", 0L);
			int[] mc = t.getIntArray("Machines").orElse(new int[0]);
			if (mc.length >= 4) { p.machines = mc[0]; p.machinesDone = mc[1]; p.asked = mc[2]; p.visitKind = mc[3]; }
			long[] cl = t.getLongArray("MachineClocks").orElse(new long[0]);
			if (cl.length >= 5)
			{
				p.askedAt = cl[0]; p.lookedAt = cl[1]; p.visitAt = cl[2]; p.visitorAt = cl[3]; p.visitorTalkedAt = cl[4];
			}
			else if (p.stage == BUILT) p.visitAt = 1L;
			p.runway = t.getLongOr("Runway", 0L);
			p.visitor = t.getStringOr("Visitor", "").isEmpty() ? null : t.getStringOr("Visitor", "");
			p.visitorTalked = t.getBooleanOr("VisitorTalked", false);
			p.visitorLeaving = t.getBooleanOr("VisitorLeaving", false);
			p.leader = t.getStringOr("Leader", "").isEmpty() ? null : t.getStringOr("Leader", "");
			long[] bc = t.getLongArray("BarracksClocks").orElse(new long[0]);
			if (bc.length >= 4) { p.leaderAt = bc[0]; p.leaderLook = bc[1]; p.fedAt = bc[2]; p.needAskedAt = bc[3]; }
			int[] bs = t.getIntArray("BarracksState").orElse(new int[0]);
			if (bs.length >= 5)
			{
				p.leaderLost = bs[0]; p.training = bs[1]; p.hungry = bs[2]; p.needAsked = bs[3]; p.needKind = bs[4];
			}
			p.guards = t.getListOrEmpty("Guards");
			p.fallen = t.getListOrEmpty("Fallen");
			p.moving = t.getBooleanOr("Moving", false);
			p.resettle = t.getBooleanOr("Resettle", false);
			long[] mv = t.getLongArray("Moved").orElse(new long[0]);
			// The War, Wreck, WreckPending and Rescuer data, and oldCenter, are read only when
			// Moved holds exactly two entries.
			if (mv.length == 2)
			{
				p.movedAt = mv[0];
				long[] war = t.getLongArray("War").orElse(new long[0]);
				if (war.length == 3) { p.builtAt = war[0]; p.rescueAt = war[1]; p.rescuerLeaves = war[2]; }
				p.wreck = t.getListOrEmpty("Wreck");
				p.wreckPending = t.getBooleanOr("WreckPending", false);
				p.rescuer = t.contains("Rescuer") ? t.getString("Rescuer") : null;
				p.oldCenter = mv[1];
			}
			return p;
		}
	}

	/** 全部屯地，存於主世界 */
	public static class HomeData extends SavedData
	{
		/**
		 * Key of the saved data in the overworld's data storage.
		 */
		public static final String NAME = "shincolle_homes";
		final Map<UUID, Plot> plots = new HashMap<>();

		/**
		 * Always uses the overworld's storage, whichever dimension the caller is in, and creates
		 * an empty set of plots the first time.
		 */
		public static HomeData get(MinecraftServer server)
		{
			return server.overworld().getDataStorage().computeIfAbsent(
					LegacyNbt.savedType(NAME, HomeData::new, HomeData::load, HomeData::save));
		}

		public Plot plot(UUID admiral) { return plots.get(admiral); }

		/**
		 * Returns the live map, so changes made through it take effect but are only saved once
		 * setDirty() is called.
		 */
		public Map<UUID, Plot> plots() { return plots; }

		/**
		 * Stores a fresh plot at a fixed position with no site or enemy search, replacing any plot
		 * the player already had.
		 */
		public Plot plan(UUID admiral, BlockPos at, String dim, int faction)
		{
			Plot p = new Plot();
			p.x = at.getX(); p.y = at.getY(); p.z = at.getZ();
			p.dim = dim; p.faction = faction;
			plots.put(admiral, p);
			setDirty();
			return p;
		}

		/**
		 * Writes each plot with its owner's UUID under Admiral into one Plots list.
		 */
		public CompoundTag save(CompoundTag tag)
		{
			ListTag list = new ListTag();
			for (Map.Entry<UUID, Plot> en : plots.entrySet())
			{
				CompoundTag t = en.getValue().save();
				t.store("Admiral", UUIDUtil.CODEC, en.getKey());
				list.add(t);
			}
			tag.put("Plots", list);
			return tag;
		}

		public static HomeData load(CompoundTag tag)
		{
			HomeData d = new HomeData();
			ListTag list = tag.getListOrEmpty("Plots");
			for (int i = 0; i < list.size(); i++)
			{
				CompoundTag t = list.getCompoundOrEmpty(i);
				// Each record's Admiral UUID becomes its map key.
				d.plots.put(t.read("Admiral", UUIDUtil.CODEC).orElse(null), Plot.load(t));
			}
			return d;
		}
	}
}
