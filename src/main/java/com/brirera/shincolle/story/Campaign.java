/*
 * Runs one player's campaign from a once-a-second server tick that reads that player's Story
 * record and moves its chapter number forward, mostly through advance, which pays the ended
 * chapter's reward, resets the progress baseline, announces the new chapter and syncs. If the home
 * raid is lost, the home is put under an enemy garrison and the player is sent on a refuge order
 * and then a standing retake order; winning the home back leads to the command chapter. In
 * command, ops are drawn from shuffled fight and calm pools and cached in Story.ops with a draw
 * time. The cache is redrawn after a game day, or later through a callback when the area is not
 * yet known, and pinned ops are listed ahead of it. Every change to the Story is followed by
 * StoryHelper.markDirty so it gets saved.
 */
package com.brirera.shincolle.story;

import static com.brirera.shincolle.story.StoryHelper.story;

import com.brirera.shincolle.capability.OriginalsData;
import com.brirera.shincolle.capability.RaidData;
import com.brirera.shincolle.capability.SoldierData;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.LegacyItems;
import com.brirera.shincolle.compat.LegacyMath;
import com.brirera.shincolle.entity.soldier.EntitySoldier;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.entity.soldier.SoldierLook;
import com.brirera.shincolle.init.MaleVoices;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.network.CommanderPanelPackets;
import com.brirera.shincolle.story.StoryData.Mission;
import com.brirera.shincolle.story.StoryData.Story;
import com.brirera.shincolle.utility.EnemyLevel;
import com.brirera.shincolle.utility.EntityHelper;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.OriginalsHelper;
import com.brirera.shincolle.utility.RaidHelper;
import com.brirera.shincolle.utility.SafeTick;
import com.brirera.shincolle.worldgen.road.SiteIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The chapter-driven campaign of a single player: story chapters up to the command chapter,
 * then a board of daily operations.
 */
public final class Campaign {

	private Campaign() {}

	/**
	 * Chapter ids are ordered: jump clamps between ENLIST and COMMAND, and number() groups
	 * chapters with <= comparisons, so the ids must keep rising through the story.
	 */
	public static final int
		NONE = 0, ENLIST = 1, ORDERS = 2, TEAM = 3, BASE = 4, WAVE = 5, REFUGE = 6, RETAKE = 7,
		COMMAND = 8;

	/** Chapter goals: orders to finish, fleet size to reach, refuge orders to finish. */
	public static final int FIRST_ORDERS = 3, TEAM_SIZE = 3, REFUGE_ORDERS = 2;
	/**
	 * 1800 ticks, which is 90 seconds at 20 ticks per second.
	 */
	public static final long WAVE_DELAY = 20L * 90;

	/** Tag put on the enemy soldiers that occupy a lost home. */
	public static final String OCCUPIER_TAG = "sc_occupier";

	/** Command board size, redraw interval and op kinds. */
	public static final int
		OPS = 3,
		OP_ATTACK = 0, OP_LOOT = 1, OP_SUPPLY = 2, OP_NEED = 3, OP_DEFEND = 4,
		OP_RECOVER = 5, OP_PREEMPT = 6, OP_TRUCE = 7, OP_MACHINE = 8,
		OP_REBEL = 9, OP_JOINT = 10, OP_AVENGE = 11, OP_MARK = 12, OP_NEMESIS = 13;
	/**
	 * 24000 ticks is one full Minecraft day-night cycle.
	 */
	public static final long OPS_EVERY = 24000L;

	public static void init() {
		// Once a second, staggered off tick zero.
		ServerTickEvents.END_SERVER_TICK.register(server -> SafeTick.run("campaign", () -> {
			// The remainder 7 makes the campaign run on ticks 7, 27, 47 and so on, once every 20
			// ticks.
			if (server.getTickCount() % 20 != 7) return;
			for (ServerPlayer p : server.getPlayerList().getPlayers()) tick(p);
		}));
		ServerPlayerEvents.AFTER_RESPAWN.register((oldP, newP, alive) -> {
			// Only a real death counts, not a return from the End.
			if (!alive) RaidHelper.onAdmiralFell(newP);
		});
	}

	// --- reads -------------------------------------------------------------------------------

	public static int chapter(ServerPlayer p) { return story(p).chapter; }
	/** Whether the player has reached the command chapter. */
	public static boolean commands(ServerPlayer p) { return chapter(p) == COMMAND; }

	/** Act number shown for a chapter: 1 up to ENLIST, 2 up to WAVE, 3 after. */
	public static int number(int ch) { return ch <= ENLIST ? 1 : ch <= WAVE ? 2 : 3; }

	// --- the tick ------------------------------------------------------------------------------

	public static void tick(ServerPlayer p) {
		if (!p.isAlive() || p.isSpectator() || p.level().getServer() == null) return;
		// Players without a faction have no campaign, and their Story is left untouched.
		if (FactionHelper.faction(p) == FactionHelper.NONE) return;
		// The opening tale owns its own pacing while it plays.
		if (Prologue.busy(p)) return;

		MinecraftServer server = p.level().getServer();
		Story s = story(p);

		// No chapter yet: place the save where it stands.
		if (s.chapter == NONE) {
			// resume never returns NONE, so this branch runs only once per save and the next tick
			// goes through the switch.
			s.chapter = resume(p, s);
			// ORDERS counts every order already done.
			s.chapterDone = s.chapter == ORDERS ? 0 : s.done;
			StoryHelper.markDirty(p);
			if (s.chapter == ENLIST) announce(p, ENLIST);
			return;
		}

		long now = server.overworld().getGameTime();
		switch (s.chapter) {
			// The guide finishing is the only way out of ENLIST here, and it jumps straight to
			// BASE with the ENLIST reward, passing over ORDERS and TEAM.
			case ENLIST -> { if (s.guided) advance(p, s, BASE, ENLIST); }
			// Passing NONE as the ended chapter means advance pays no reward for these two
			// chapters.
			case ORDERS, TEAM -> advance(p, s, BASE, 0);
			case BASE -> {
				// A built home with a raid base ends the base chapter.
				if (Home.built(p) && RaidData.get(server).get(p.getUUID()) != null)
					advance(p, s, COMMAND, WAVE);
			}
			// Handles a stored chapter value of -1: it waits by the home until waveAt and then
			// starts the first raid.
			case -1 -> {
				// waiting for the first raid on the home
				if (RaidHelper.getRaid(p.getUUID()) != null) break;     // a raid is already underway
				// If the base is gone or the home is no longer built, the chapter drops back to
				// BASE and waits to be rebuilt.
				RaidData.Base base = RaidData.get(server).get(p.getUUID());
				if (base == null || !Home.built(p)) { s.chapter = BASE; StoryHelper.markDirty(p); break; }
				// Near means the same dimension id as the base and a squared block distance below
				// 9216, that is, within 96 blocks.
				boolean near = p.level().dimension().identifier().toString().equals(base.dim)
					&& p.blockPosition().distSqr(base.pos) < 96.0 * 96.0;
				// Starting the raid does not change the chapter here. The next tick sees the raid
				// and breaks out early.
				if (now >= s.waveAt && near && p.level().getDifficulty() != Difficulty.PEACEFUL) {
					RaidHelper.startFirst(p);
				} else if (near && now >= s.waveAt - 600 && !s.warned) {
					s.warned = true; StoryHelper.markDirty(p);
					p.sendSystemMessage(Component.translatable("chat.shincolle:campaign.wavesoon")
						.withStyle(ChatFormatting.RED));
				}
				// On Peaceful no raid can start, so once waveAt has passed the chapter goes on to
				// COMMAND with no reward.
				if (p.level().getDifficulty() == Difficulty.PEACEFUL && now >= s.waveAt)
					advance(p, s, COMMAND, NONE);
			}
			case WAVE -> {
				// With no raid recorded for the player, the wave counts as over and moves on
				// without a reward. onWave is the path that pays the WAVE reward when the raid is
				// held.
				if (RaidHelper.getRaid(p.getUUID()) == null)
					advance(p, s, COMMAND, NONE);
			}
			// For example, with chapterDone set to 4 on entering REFUGE, reaching done = 6 with no
			// active mission starts the retake.
			case REFUGE -> {
				// enough refuge orders done: time to take the home back
				if (!s.mission.active() && s.done - s.chapterDone >= REFUGE_ORDERS)
					retake(p, s);
			}
			// Because this runs every second, a retake order that is dropped or cancelled is
			// issued again on the next tick while the home stays occupied.
			case RETAKE -> {
				// keep a retake order standing
				if (!s.mission.active())
					retakeOrder(p);
			}
			// The command chapter hands its per-tick work to Invasion.quiet, along with the
			// overworld game time.
			case COMMAND -> Invasion.quiet(p, s, now);
			default -> {}
		}
	}

	/** Operator control: moves the player straight to a chapter (clamped to the valid range). */
	public static void jump(ServerPlayer p, int ch) {
		Story s = story(p);
		// Out-of-range requests are clamped. For example, 0 becomes ENLIST and 12 becomes COMMAND.
		// No reward is paid, unlike advance.
		s.chapter = Math.max(ENLIST, Math.min(COMMAND, ch));
		s.chapterDone = s.done;
		s.warned = false;
		// warAt is stamped on entering COMMAND, the same way advance does it.
		if (s.chapter == COMMAND) s.warAt = p.level().getServer().overworld().getGameTime();
		// guided is the flag that both the ENLIST tick check and resume read.
		if (s.chapter > ENLIST) s.guided = true;   // later chapters skip the guide
		StoryHelper.markDirty(p);
		announce(p, s.chapter);
		StoryHelper.sync(p);
	}

	/** The chapter an existing save resumes at. */
	private static int resume(ServerPlayer p, Story s) {
		// Checks run from the earliest state to the latest: no guide yet means ENLIST, an occupied
		// plot means RETAKE, a built home means COMMAND.
		if (!s.guided) return ENLIST;
		Home.Plot plot = Home.plot(p);
		if (plot != null && plot.stage == Home.OCCUPIED) return RETAKE;
		if (Home.built(p)) return COMMAND;
		return BASE;  // BASE proceeds to COMMAND once the home is built
	}

	/**
	 * All chapter transitions through here pay the reward for the ended chapter first. NONE means
	 * there is no reward, and reward() ignores chapters it has no list for.
	 */
	private static void advance(ServerPlayer p, Story s, int next, int ended) {
		if (ended != NONE) reward(p, ended);
		s.chapter = next;
		// Resetting the baseline makes counters such as done - chapterDone start at zero in the
		// new chapter.
		s.chapterDone = s.done;
		s.warned = false;
		if (next == COMMAND) s.warAt = p.level().getServer().overworld().getGameTime();
		StoryHelper.markDirty(p);
		announce(p, next);
		StoryHelper.sync(p);
	}

	private static void announce(ServerPlayer p, int ch) {
		// The title combines the act number from number(ch) with the chapter's own name key. For
		// example, chapter 6 reads as act 3.
		Component title = Component.translatable("gui.shincolle:chapter.n",
			number(ch), Component.translatable("gui.shincolle:chapter." + ch));
		Component goal = Component.translatable("gui.shincolle:chapter.goal." + ch);
		Entity who = null;
		// If the player has a bond, the bonded entity is looked up and shown with the notice.
		// Otherwise the notice gets null.
		BondData.Bond b = BondData.get(p.level().getServer()).get(p.getUUID());
		if (b != null) who = Bond.find(p.level().getServer(), b);
		Notice.send(p, title, goal, who, 0xFFD24A);
		p.sendSystemMessage(title.copy().withStyle(ChatFormatting.GOLD));
		p.sendSystemMessage(goal.copy().withStyle(ChatFormatting.GRAY));
		p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
			SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.5F, 1.2F);
	}

	// --- surfaces: the goal line, the command board -----------------------------------------------------

	public static MutableComponent goal(ServerPlayer p) {
		Story s = story(p);
		// progress is computed up front even for chapters whose text does not use it.
		int[] pr = progress(p);
		return switch (s.chapter) {
			case ORDERS -> Component.translatable("gui.shincolle:chapter.prog.2", pr[0], pr[1]);
			case TEAM   -> Component.translatable("gui.shincolle:chapter.prog.3", pr[0], pr[1]);
			case WAVE -> {
				// left is in ticks, and 1200 ticks make one minute. The expression rounds up: 1201
				// ticks left gives (1201 + 1199) / 1200 = 2 minutes, and 1 tick left still shows
				// 1.
				long left = s.waveAt - p.level().getServer().overworld().getGameTime();
				yield left > 0L
					? Component.translatable("gui.shincolle:chapter.prog.5", Math.max(1, (left + 1199L) / 1200L))
					: Component.translatable("gui.shincolle:chapter.goal.5");
			}
			case REFUGE -> Component.translatable("gui.shincolle:chapter.prog.6", pr[0], pr[1]);
			default -> Component.translatable("gui.shincolle:chapter.goal." + s.chapter);
		};
	}

	/** {done, needed} progress in the current chapter, or {0,0} when there is nothing to count. */
	public static int[] progress(ServerPlayer p) {
		Story s = story(p);
		return switch (s.chapter) {
			// Capped at the goal. For example, done 7 with chapterDone 5 gives {2, 3}, and done 12
			// gives {3, 3}.
			case ORDERS -> new int[]{ Math.min(FIRST_ORDERS, s.done - s.chapterDone), FIRST_ORDERS };
			// TEAM counts the current fleet, not orders, so losing a soldier can lower the shown
			// progress.
			case TEAM   -> new int[]{ Math.min(TEAM_SIZE, fleet(p)), TEAM_SIZE };
			case REFUGE -> new int[]{ Math.min(REFUGE_ORDERS, s.done - s.chapterDone), REFUGE_ORDERS };
			default -> new int[]{ 0, 0 };
		};
	}

	public static int fleet(ServerPlayer p) {
		MinecraftServer server = p.level().getServer();
		// The fleet is counted as active soldiers, plus unreleased originals whose owner is this
		// player, plus one if a bond exists. For example, 1 soldier, 1 original and a bond give 3.
		int n = SoldierData.get(server).countActive(p.getUUID());
		for (OriginalsData.Entry e : OriginalsData.get(server).entries().values())
			if (!e.released && p.getUUID().equals(e.owner)) n++;
		if (BondData.get(server).get(p.getUUID()) != null) n++;
		return n;
	}

	// --- payoffs ---------------------------------------------------------------------------------

	private static void reward(ServerPlayer p, int ch) {
		List<ItemStack> l = new ArrayList<>();
		// Chapters without a case return before the message and sound, so they pay nothing and
		// make no noise.
		switch (ch) {
			case ENLIST -> {
				l.add(new ItemStack(Items.EMERALD, 8));
				l.add(new ItemStack(Items.BREAD, 12));
				l.add(LegacyItems.stack(ModItems.AMMO.get(), 16, 0));
				l.add(LegacyItems.stack(ModItems.GRUDGE.get(), 8, 0));
			}
			case ORDERS -> {
				l.add(new ItemStack(Items.EMERALD, 6));
				// The ORDERS payoff also places a first soldier, when the player has a faction and
				// a free slot.
				assignSoldier(p);
			}
			case TEAM -> {
				l.add(new ItemStack(Items.EMERALD, 10));
				l.add(new ItemStack(ModItems.CommanderLog));
				l.add(LegacyItems.stack(ModItems.AMMO.get(), 32, 0));
				l.add(LegacyItems.stack(ModItems.HEAVY_AMMO.get(), 8, 0));
			}
			case WAVE -> {
				l.add(new ItemStack(Items.EMERALD, 16));
				l.add(new ItemStack(ModItems.CommanderLog, 2));
				l.add(new ItemStack(ModItems.ResoniteCrystal, 4));
				l.add(new ItemStack(ModBlocks.GRUDGE_BLOCK.get().asItem(), 2));
			}
			case RETAKE -> {
				l.add(new ItemStack(Items.EMERALD, 10));
				l.add(new ItemStack(ModItems.CommanderLog));
			}
			default -> { return; }
		}
		MutableComponent got = Component.empty();
		// The chat line lists each stack as count and name, separated by commas, for example "8
		// Emerald, 12 Bread".
		for (int i = 0; i < l.size(); i++) {
			ItemStack st = l.get(i);
			if (i > 0) got.append(", ");
			got.append(Component.literal(st.getCount() + " ")).append(st.getHoverName());
			// A copy is handed over, leaving the listed stack as it was.
			give(p, st.copy());
		}
		if (!l.isEmpty()) p.sendSystemMessage(Component.translatable(
			"chat.shincolle:campaign.reward", got).withStyle(ChatFormatting.GREEN));
		p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
			SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.7F, 1.0F);
	}

	private static void give(ServerPlayer p, ItemStack st) {
		// When the inventory add reports failure, the stack is dropped at the player instead.
		if (!p.getInventory().add(st)) LegacyEntities.drop(p, st);
	}

	/** Gives the player a first soldier beside them, if a soldier slot is free. */
	private static void assignSoldier(ServerPlayer p) {
		MinecraftServer server = p.level().getServer();
		int faction = FactionHelper.faction(p);
		if (faction == FactionHelper.NONE) return;
		// The slot check runs before the entity is created, so a full roster spawns nothing and
		// sends no message.
		if (!OriginalsHelper.soldierSlot(server, p, p.getUUID())) return;
		ServerLevel level = p.level();
		EntitySoldier soldier = new EntitySoldier(level);
		BlockPos at = Battle.ground(level, p.getX(), p.getZ(),
			p.getBlockY(), 2.0, 4.0, 12, null);
		// If no ground spot is found, the soldier is placed on the player's own block.
		if (at == null) at = p.blockPosition();
		// The soldier is centred on the block and turned 180 degrees from the player's heading.
		soldier.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, p.getYRot() + 180.0F, 0.0F);
		soldier.setLook(SoldierData.get(server).newLook(LegacyMath.random(level.getRandom()),
			faction, -1));
		// Ownership is set before the entity is added to the level, while its level and grudge are
		// set after.
		EntityHelper.setPetPlayerUUID(p, soldier);
		EntityHelper.setPetPlayerUID(p, soldier);
		level.addFreshEntity(soldier);
		soldier.setShipLevel(5, true);
		soldier.addGrudge(3000);
		// Registering the soldier with SoldierData is what makes fleet() and hireCost() count it.
		SoldierData.get(server).addActive(p.getUUID(), soldier.getUUID());
		FactionHelper.onShipJoined(p, soldier);
		level.sendParticles(ParticleTypes.END_ROD, soldier.getX(), soldier.getY() + 1.0, soldier.getZ(),
			25, 0.3, 0.6, 0.3, 0.03);
		p.sendSystemMessage(Component.translatable("chat.shincolle:campaign.soldier",
			soldier.getDisplayName()).withStyle(ChatFormatting.AQUA));
	}

	// --- losing and retaking the home ---------------------------------------------------------------

	/**
	 * The raid on the home is over. Held, the story moves on to command; lost, the home is
	 * occupied by the enemy and the refuge chapter begins.
	 */
	public static void onWave(ServerPlayer p, boolean held) {
		Story s = story(p);
		// Results that arrive outside WAVE are ignored, so a second report for the same raid does
		// nothing.
		if (s.chapter != WAVE) return;
		if (held) {
			p.sendSystemMessage(Component.translatable("chat.shincolle:campaign.held")
				.withStyle(ChatFormatting.GOLD));
			advance(p, s, COMMAND, WAVE);
			return;
		}

		MinecraftServer server = p.level().getServer();
		int faction = FactionHelper.faction(p);
		Home.Plot plot = Home.plot(p);
		RaidData.Base base = RaidData.get(server).get(p.getUUID());
		// The home's position is taken from the plot centre first, then the raid base, then the
		// player's own spot.
		BlockPos at = plot != null ? plot.center()
			: base != null ? base.pos : p.blockPosition();
		// the lost home is no longer a raid base
		RaidData.get(server).bases().remove(p.getUUID());
		RaidData.get(server).setDirty();
		if (plot != null) {
			plot.stage = Home.OCCUPIED;                       // occupied
			Home.HomeData.get(server).setDirty();
			occupy(p, plot);
		}

		Notice.send(p, Component.translatable("chat.shincolle:campaign.fell"),
			Component.translatable("gui.shincolle:chapter.goal." + REFUGE), null, 0xFF6060);
		p.sendSystemMessage(Component.translatable("chat.shincolle:campaign.fell")
			.withStyle(ChatFormatting.DARK_RED));
		// The chapter is set directly, without advance: the loss pays no reward and is shown
		// through the red notice instead of announce.
		s.chapter = REFUGE;
		s.chapterDone = s.done;
		s.warned = false;
		StoryHelper.markDirty(p);
		// Any running mission is cancelled so that the refuge order below can be assigned.
		if (s.mission.active()) StoryHelper.cancel(p, false);

		// Once the area is known, send the player to a friendly stronghold for refuge.
		StoryHelper.whenKnown(server, at, faction, 6000.0, reach -> {
			Story now = story(p);
			if (p.isRemoved() || now.chapter != REFUGE || now.mission.active()) return;
			SiteIndex.Site hall = StoryHelper.site(server.overworld(), at, faction, 0.0,
				Math.max(2500, reach), k -> "citadel".equals(k) || "city".equals(k));
			if (hall == null) { retake(p, now); return; }   // no stronghold found: go straight to the retake
			Mission m = new Mission();
			m.type = 1; m.faction = faction;
			StoryHelper.aim(m, hall);
			m.giver = StoryHelper.json(Component.translatable("story.shincolle.giver.hq." + faction));
			m.emeralds = 2; m.merit = 3; m.exp = 10; m.trust = 2;
			// The Refuge flag marks this mission. Its rewards are small next to the retake
			// order's.
			m.extra.putBoolean("Refuge", true);
			StoryHelper.assign(p, m);
		});
	}

	/** Fills the lost home with an enemy garrison. */
	private static void occupy(ServerPlayer p, Home.Plot plot) {
		MinecraftServer server = p.level().getServer();
		// plot.dim is parsed as a dimension id. If that level is not loaded, no garrison is
		// placed.
		ServerLevel level = server.getLevel(ResourceKey.create(
			Registries.DIMENSION,
			Identifier.parse(plot.dim)));
		if (level == null) return;
		// This works only with factions 0 and 1: faction 0 gets enemy 1, and faction 1 gets enemy
		// 0.
		int enemy = 1 - FactionHelper.faction(p);
		// The garrison has three soldiers plus up to three more by tier. For example, tier 0 gives
		// 3 soldiers and tier 5 gives 6.
		int n = 3 + Math.min(3, StoryHelper.tier(p));
		BlockPos c = plot.center();
		for (int i = 0; i < n; i++) {
			BlockPos at = Battle.ground(level, c.getX() + 0.5, c.getZ() + 0.5,
				c.getY(), 3.0, 9.0, 16, null);
			// The fallback is a row three blocks along +z from the centre, spread on x around it.
			// With n = 5, the x offsets are -2 to 2, and each soldier stands at the heightmap top.
			if (at == null) at = new BlockPos(c.getX() + i - n / 2,
				level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, c.getX() + i - n / 2, c.getZ() + 3),
				c.getZ() + 3);
			EntitySoldierMob s = new EntitySoldierMob(level);
			s.setSpawnFaction(enemy);
			s.setLookWorldgen(SoldierLook.random(new Random(level.getRandom().nextLong()), enemy));
			// Two tags are added: the faction's garrison tag and OCCUPIER_TAG, which lets other
			// code pick out the home's occupiers.
			s.addTag(Battle.garrisonTag(enemy));
			s.addTag(OCCUPIER_TAG);
			s.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
				level.getRandom().nextFloat() * 360F, 0.0F);
			// The occupiers are marked persistent so they stay until defeated.
			s.setPersistenceRequired();
			// Only the first soldier gets initAttrs(1). All the others get 0.
			s.initAttrs(i == 0 ? 1 : 0);
			level.addFreshEntity(s);
		}
	}

	private static void retake(ServerPlayer p, Story s) {
		// The chapter changes before retakeOrder runs, and the RETAKE tick branch then keeps the
		// order standing.
		s.chapter = RETAKE;
		s.chapterDone = s.done;
		s.warned = false;
		StoryHelper.markDirty(p);
		announce(p, RETAKE);
		retakeOrder(p);
	}

	private static void retakeOrder(ServerPlayer p) {
		Story s = story(p);
		Home.Plot plot = Home.plot(p);
		// No order is issued unless the plot is really occupied and no other mission is running.
		if (plot == null || plot.stage != Home.OCCUPIED || s.mission.active()) return;
		int faction = FactionHelper.faction(p);
		Mission m = new Mission();
		m.type = 3; m.faction = faction;
		BlockPos c = plot.center();
		m.x = c.getX(); m.y = c.getY(); m.z = c.getZ(); m.dim = plot.dim;
		m.place = StoryHelper.json(Component.translatable("story.shincolle.place.base"));
		m.extra.putString("PlaceTo", StoryHelper.json(Component.translatable("story.shincolle.placeto.base")));
		m.giver = StoryHelper.json(Component.translatable("story.shincolle.giver.hq." + faction));
		m.emeralds = 8; m.merit = 25; m.exp = 80; m.trust = 8;
		m.high = true;
		// Tier is at least 1, so a player at tier 0 still gets a tiered camp.
		m.extra.putInt("Tier", Math.max(1, StoryHelper.tier(p)));
		m.extra.putString("Kind", "camp");
		m.extra.putBoolean("Retake", true);
		StoryHelper.assign(p, m);
	}

	/** The home was won back: it becomes a raid base again and the story moves on to command. */
	public static void onRetaken(ServerPlayer p) {
		Story s = story(p);
		Home.Plot plot = Home.plot(p);
		// With no plot, nothing is rebuilt, but the message and the chapter advance still happen.
		if (plot != null) {
			plot.stage = Home.BUILT;
			Home.HomeData.get(p.level().getServer()).setDirty();
			RaidHelper.setBase(p, plot.center());
		}
		p.sendSystemMessage(Component.translatable("chat.shincolle:campaign.retaken")
			.withStyle(ChatFormatting.GOLD));
		// A retake finished while still in REFUGE also ends the story arc, and it pays the RETAKE
		// reward.
		if (s.chapter == RETAKE || s.chapter == REFUGE) advance(p, s, COMMAND, RETAKE);
	}

	// --- command board --------------------------------------------------------------------------

	/**
	 * The ops on the board: pinned ops first, then the drawn ones, up to {@link #opsCount}.
	 * The drawn ops are redrawn once they are older than {@link #OPS_EVERY}.
	 */
	public static ListTag ops(ServerPlayer p) {
		Story s = story(p);
		// The board exists only in command. Any other chapter gets an empty list.
		if (s.chapter != COMMAND) return new ListTag();
		long now = p.level().getServer().overworld().getGameTime();
		// A redraw happens when the board is empty, when it is older than a day, or when opsAt
		// lies in the future, for example after the game time has been set back.
		if (s.ops.isEmpty() || now - s.opsAt > OPS_EVERY || s.opsAt > now) {
			if (StoryHelper.known(p.level().getServer(), p.blockPosition(), 2500)) {
				s.ops = draw(p); s.opsAt = now;
				StoryHelper.markDirty(p);
			} else redraw(p);
		}
		ListTag out = new ListTag();
		ListTag waiting = pinned(p);
		boolean peace = Diplomacy.atPeace(p);
		int max = opsCount(p);
		// at peace, hostile pinned ops stay off the board
		for (int i = 0; i < waiting.size() && out.size() < max; i++) {
			int kind = waiting.getCompoundOrEmpty(i).getIntOr("Op", -1);
			if (peace && (kind == OP_RECOVER || kind == OP_PREEMPT || kind == OP_JOINT
				|| kind == OP_AVENGE || kind == OP_NEMESIS)) continue;
			// Pinned entries are copied before the Pinned flag is added, so the flag is never
			// written into the stored pins.
			CompoundTag op = waiting.getCompoundOrEmpty(i).copy();
			op.putBoolean("Pinned", true);
			out.add(op);
		}
		// Drawn ops fill whatever room the pins leave. For example, with max 3 and two pins shown,
		// only the first drawn op appears, and the rest stay cached.
		for (int i = 0; i < s.ops.size() && out.size() < max; i++) out.add(s.ops.get(i));
		return out;
	}

	// Players whose board waits for the area around them to become known.
	private static final Set<UUID> DRAWING =
		ConcurrentHashMap.newKeySet();

	/** Redraw once the area is known (the chapter is re-checked when it lands). */
	private static void redraw(ServerPlayer p) {
		// Set.add returns false when the player is already queued, which keeps one pending redraw
		// per player.
		if (!DRAWING.add(p.getUUID())) return;        // already waiting
		MinecraftServer server = p.level().getServer();
		StoryHelper.whenKnown(server, p.blockPosition(), -1, 2500.0, true, reach -> {
			// The player is removed from the set before any check, so a player who left or changed
			// chapter can still queue a new redraw later.
			DRAWING.remove(p.getUUID());
			if (p.isRemoved()) return;
			Story s = story(p);
			if (s.chapter != COMMAND) return;
			s.ops = draw(p);
			s.opsAt = server.overworld().getGameTime();
			StoryHelper.markDirty(p);
			// The panel is pushed again, because the player may be looking at it while this
			// callback finally lands.
			CommanderPanelPackets.refresh(p);
		});
	}

	/** A draw is pending — the panel says "finding targets" instead of nothing. */
	public static boolean drawing(ServerPlayer p) { return DRAWING.contains(p.getUUID()); }

	/** Ops shown on the board: three, and a fourth with the home project 4. */
	public static int opsCount(ServerPlayer p) {
		return OPS + (Projects.has(Home.plot(p), Projects.OFFICE) ? 1 : 0);
	}

	/** Drops pins that are finished or no longer apply (saved immediately). */
	private static ListTag pinned(ServerPlayer p) {
		Story s = story(p);
		SiteState st = SiteState.get(p.level().getServer());
		// The loop runs backwards so that removing index i does not skip the next pin.
		for (int i = s.pinned.size() - 1; i >= 0; i--) {
			CompoundTag op = s.pinned.getCompoundOrEmpty(i);
			Mission m = Mission.load(op.getCompoundOrEmpty("Mission"));
			// A recover pin drops once its site is no longer taken. A preempt pin drops when the
			// threat has ended or moved to other coordinates.
			boolean gone = op.getIntOr("Op", NONE) == OP_RECOVER && !st.isTaken(m.x, m.z);
			if (op.getIntOr("Op", NONE) == OP_PREEMPT && (s.threatUntil == 0L
				|| s.threatX != m.x || s.threatZ != m.z)) gone = true;
			if (op.getIntOr("Op", NONE) == OP_MACHINE && Hangar.site(p) != null) gone = true;
			if (op.getIntOr("Op", NONE) == OP_REBEL && s.rebelUntil == 0L) gone = true;
			if (op.getIntOr("Op", NONE) == OP_AVENGE && s.avengeUntil == 0L) gone = true;
			if (op.getIntOr("Op", NONE) == OP_NEMESIS && s.nemesis.isEmpty()) gone = true;
			if (!m.active() || gone) {
				s.pinned.remove(i);
				StoryHelper.markDirty(p);
			}
		}
		// This returns the live pinned list, not a copy. ops() copies entries before changing
		// them.
		return s.pinned;
	}

	/** Pins an op to the board. Refused for a place already pinned, or a second machine op. */
	public static boolean pin(ServerPlayer p, int kind, Mission m) {
		Story s = story(p);
		for (int i = 0; i < s.pinned.size(); i++) {
			CompoundTag w = s.pinned.getCompoundOrEmpty(i);
			Mission o = Mission.load(w.getCompoundOrEmpty("Mission"));
			// The && binds tighter: a pin is refused at any already pinned x,z, or when it is a
			// machine op and another machine op is already pinned.
			if ((o.x == m.x && o.z == m.z) || w.getIntOr("Op", -1) == kind && kind == OP_MACHINE)
				return false;
		}
		CompoundTag op = new CompoundTag();
		op.putInt("Op", kind); op.put("Mission", m.save());
		s.pinned.add(op);
		StoryHelper.markDirty(p);
		return true;
	}

	/** Forces a fresh draw the next time the board is read. */
	public static void renew(ServerPlayer p) {
		Story s = story(p);
		// Half of Long.MIN_VALUE keeps now - opsAt positive without overflow, so the next ops()
		// call always redraws.
		s.opsAt = Long.MIN_VALUE / 2;
		s.ops = new ListTag();
		StoryHelper.markDirty(p);
	}

	/** Accept the op at {@code i}: it is taken off the board and becomes the mission. */
	public static boolean accept(ServerPlayer p, int i) {
		Story s = story(p);
		// The check needs COMMAND and no running mission. The index refers to the list ops(p)
		// returns now, which may itself prune pins or redraw.
		if (s.chapter != COMMAND || s.mission.active()) return false;
		ListTag list = ops(p);
		if (i < 0 || i >= list.size()) return false;
		CompoundTag op = list.getCompoundOrEmpty(i);
		Mission m = Mission.load(op.getCompoundOrEmpty("Mission"));
		if (!m.active()) return false;
		// remove the chosen op from the pins, or else from the drawn ops
		boolean found = false;
		// Pins are searched only when the chosen op carries the Pinned flag. A match needs the
		// same x, z and mission type.
		for (int k = 0; k < s.pinned.size() && op.getBooleanOr("Pinned", false); k++) {
			Mission w = Mission.load(s.pinned.getCompoundOrEmpty(k).getCompoundOrEmpty("Mission"));
			if (w.x == m.x && w.z == m.z && w.type == m.type) { s.pinned.remove(k); found = true; break; }
		}
		// If the op was not a pin, the first drawn op with the same x, z and type is removed.
		if (!found) for (int k = 0; k < s.ops.size(); k++) {
			Mission w = Mission.load(s.ops.getCompoundOrEmpty(k).getCompoundOrEmpty("Mission"));
			if (w.x == m.x && w.z == m.z && w.type == m.type) { s.ops.remove(k); break; }
		}
		StoryHelper.markDirty(p);
		StoryHelper.assign(p, m);
		return true;
	}

	private static ListTag draw(ServerPlayer p) {
		int faction = FactionHelper.faction(p);
		int tier = Math.max(1, StoryHelper.tier(p));
		RandomSource r = p.getRandom();
		// DEFEND is in the fight pool, but make() builds it as a patrol. MARK joins the pool only
		// from tier 2.
		List<Integer> fight = new ArrayList<>(
			List.of(OP_ATTACK, OP_LOOT, OP_DEFEND));
		if (tier >= 2) fight.add(OP_MARK);
		List<Integer> calm = new ArrayList<>(
			List.of(OP_SUPPLY, OP_NEED));
		// At peace the fight pool holds only DEFEND. Since kinds are de-duplicated below, at most
		// one defend op comes from it.
		if (Diplomacy.atPeace(p))
			fight = new ArrayList<>(List.of(OP_DEFEND, OP_DEFEND, OP_DEFEND));
		else if (Diplomacy.talks(p) && r.nextBoolean()) calm.add(0, OP_TRUCE);
		Collections.shuffle(fight, new Random(r.nextLong()));
		Collections.shuffle(calm, new Random(r.nextLong()));
		List<Integer> order = new ArrayList<>();
		// during a calm spell the quiet ops come first
		if (p.level().getServer().overworld().getGameTime() < StoryHelper.story(p).calmUntil) {
			// During a calm spell this prefix goes first, and the normal order after it mostly
			// repeats kinds that the de-duplication skips.
			order.add(calm.get(0));
			order.add(fight.get(0));
			order.add(calm.get(1));
		}
		// The normal order alternates fight, calm, fight, calm, fight, and adds the fourth fight
		// kind (MARK) if present.
		order.add(fight.get(0));
		order.add(calm.get(0));
		order.add(fight.get(1));
		order.add(calm.get(1));
		order.add(fight.get(2));
		if (fight.size() > 3) order.add(fight.get(3));

		ListTag out = new ListTag();
		Set<Long> places = new HashSet<>();
		// Pinned places go into the set first, so a drawn op never shares a spot with a pin.
		for (int i = 0; i < story(p).pinned.size(); i++) {   // pinned places stay reserved
			Mission w = Mission.load(story(p).pinned.getCompoundOrEmpty(i).getCompoundOrEmpty("Mission"));
			places.add(Story.place(w.x, w.z));
		}
		Set<Integer> kinds = new HashSet<>();
		int max = opsCount(p);
		boolean armed = StoryHelper.armed(p);   // an unarmed fleet gets no fighting ops
		for (int kind : order) {
			if (out.size() >= max) break;
			if (kinds.contains(kind)) continue;
			// An unarmed fleet loses every fight kind. At peace and unarmed, only SUPPLY and NEED
			// remain, so the board holds at most two drawn ops.
			if (!armed && (kind == OP_ATTACK || kind == OP_LOOT || kind == OP_DEFEND || kind == OP_MARK)) continue;
			Mission m = make(p, kind, faction, tier);
			// A kind that yields no mission is skipped, for example NEED without a built home, and
			// the next kind in the order is tried.
			if (m == null) continue;
			// Story.place turns x,z into one key. Losing the spot does not mark the kind as used,
			// so a later duplicate of that kind may still try.
			if (!places.add(Story.place(m.x, m.z))) continue;        // never two ops at one place
			kinds.add(kind);
			CompoundTag op = new CompoundTag();
			op.putInt("Op", kind); op.put("Mission", m.save());
			out.add(op);
		}
		return out;
	}

	private static Mission make(ServerPlayer p, int kind, int faction, int tier) {
		// Kinds without their own case, including DEFEND, are built as an Expedition patrol.
		Mission m = switch (kind) {
			case OP_ATTACK  -> StoryHelper.capture(() -> StoryHelper.war(p, p, faction, 3, tier));
			case OP_LOOT -> StoryHelper.capture(() -> StoryHelper.loot(p, p, faction, tier));
			case OP_SUPPLY  -> StoryHelper.capture(() -> StoryHelper.supplies(p, p, faction));
			case OP_NEED -> need(p, faction);
			case OP_TRUCE   -> Diplomacy.truceOp(p, faction);
			case OP_MARK -> StoryHelper.capture(() -> Mark.order(p, p, faction, tier));
			default         -> StoryHelper.capture(() -> Expedition.patrol(p, p, faction, tier));
		};
		// Every op made here names the table as its giver, replacing whatever the builder set.
		if (m != null) m.giver = StoryHelper.json(Component.translatable(
			"story.shincolle.giver.table"));
		return m;
	}

	/** The home's supply request, or null when the home is not in use. */
	static Mission needOrder(ServerPlayer p, int faction) {
		return need(p, faction);
	}
	private static Mission need(ServerPlayer p, int faction) {
		Home.Plot plot = Home.plot(p);
		// A supply request needs a home in the BUILT stage. An occupied home gets none.
		if (plot == null || plot.stage != Home.BUILT) return null;
		String[][] goods = { {"minecraft:oak_log", "32"}, {"minecraft:cobblestone", "48"},
			{"minecraft:iron_ingot", "8"}, {"minecraft:bread", "16"}, {"minecraft:coal", "16"},
			{"minecraft:torch", "32"} };
		// One of the six goods is picked at random, and its count string is parsed into the
		// mission's item count.
		String[] g = goods[p.getRandom().nextInt(goods.length)];
		Mission m = new Mission();
		m.type = 2; m.faction = faction;
		BlockPos c = plot.center();
		m.x = c.getX(); m.y = c.getY(); m.z = c.getZ(); m.dim = plot.dim;
		m.place = StoryHelper.json(Component.translatable("story.shincolle.place.base"));
		m.extra.putString("PlaceTo", StoryHelper.json(Component.translatable("story.shincolle.placeto.base")));
		m.item = g[0]; m.count = Integer.parseInt(g[1]);
		m.extra.putBoolean("Need", true);
		m.emeralds = 5; m.merit = 6; m.exp = 30; m.trust = 2;
		return m;
	}

	/** Risk shown for an op on the board, 0 to 3. */
	public static int risk(int kind, Mission m) {
		return switch (kind) {
			// The home's kind tier is clamped to 1 to 3, with "camp" as the default. For example,
			// a kind tier of 5 shows as 3.
			case OP_ATTACK, OP_RECOVER, OP_JOINT -> Math.max(1, Math.min(3, StoryHelper.kindTier(
				m.extra.getStringOr("Kind", "camp"))));
			case OP_LOOT -> 1;
			case OP_DEFEND  -> 2;
			// Mark ops never show below 2. With the default "outpost", a kind tier of 1 still
			// shows as 2.
			case OP_MARK    -> Math.max(2, Math.min(3, StoryHelper.kindTier(
				m.extra.getStringOr("Kind", "outpost"))));
			case OP_PREEMPT, OP_AVENGE, OP_NEMESIS -> 3;
			case OP_MACHINE, OP_REBEL -> 0;
			default         -> 0;
		};
	}

	// --- day-ops ----------------------------------------------------------------------------------

	/** The spoils of a finished loot op. */
	public static void loot(ServerPlayer p, Mission m) {
		RandomSource r = p.getRandom();
		List<ItemStack> l = new ArrayList<>();
		// The rolls give 4 to 8 emeralds, 6 to 12 iron and 6 to 10 gunpowder. Ammo and grudge are
		// fixed, and crystals come with a one-in-four chance.
		l.add(new ItemStack(Items.EMERALD, 4 + r.nextInt(5)));
		l.add(new ItemStack(Items.IRON_INGOT, 6 + r.nextInt(7)));
		l.add(new ItemStack(Items.GUNPOWDER, 6 + r.nextInt(5)));
		l.add(LegacyItems.stack(ModItems.AMMO.get(), 16, 0));
		l.add(LegacyItems.stack(ModItems.GRUDGE.get(), 6, 0));
		if (r.nextInt(4) == 0) l.add(new ItemStack(ModItems.ResoniteCrystal, 2));
		MutableComponent got = Component.empty();
		for (int i = 0; i < l.size(); i++) {
			ItemStack st = l.get(i);
			if (i > 0) got.append(", ");
			got.append(Component.literal(st.getCount() + " ")).append(st.getHoverName());
			give(p, st.copy());
		}
		p.sendSystemMessage(Component.translatable("chat.shincolle:campaign.loot", got)
			.withStyle(ChatFormatting.GOLD));
	}

	/** Emeralds a new soldier costs; rises with every soldier already serving. */
	public static int hireCost(ServerPlayer p) {
		// Only active soldiers are counted here, not originals or the bond. For example, 0
		// soldiers cost 8, and 3 soldiers cost 20.
		return 8 + 4 * SoldierData.get(p.level().getServer()).countActive(p.getUUID());
	}

	/** Hires a soldier from a friendly leader, paid in emeralds from the inventory. */
	public static boolean hire(ServerPlayer p, Entity leader) {
		MinecraftServer server = p.level().getServer();
		int faction = FactionHelper.faction(p);
		// The leader must belong to the player's faction or carry that faction's garrison tag.
		if (faction == FactionHelper.NONE || (FactionHelper.factionOf(leader) != faction
			&& !leader.entityTags().contains(Battle.garrisonTag(faction)))) return false;
		int cost = hireCost(p);
		if (p.getInventory().countItem(Items.EMERALD) < cost) {
			p.sendSystemMessage(Component.translatable("chat.shincolle:campaign.hirepoor", cost)
				.withStyle(ChatFormatting.YELLOW));
			return false;
		}
		// The slot is checked before any emeralds are taken, so a refused hire costs nothing.
		if (!OriginalsHelper.soldierSlot(server, p, p.getUUID())) return false;
		int left = cost;
		// Emeralds are taken stack by stack from non-equipment slots until the cost is paid.
		for (ItemStack st : p.getInventory().getNonEquipmentItems()) {
			if (left <= 0) break;
			if (!st.is(Items.EMERALD)) continue;
			int take = Math.min(left, st.getCount());
			st.shrink(take);
			left -= take;
		}
		p.getInventory().setChanged();
		ServerLevel level = p.level();
		EntitySoldier soldier = new EntitySoldier(level);
		// The recruit appears on the leader's spot, facing the same way.
		soldier.snapTo(leader.getX(), leader.getY(), leader.getZ(), leader.getYRot(), 0.0F);
		soldier.setLook(SoldierData.get(server).newLook(LegacyMath.random(level.getRandom()),
			faction, -1));
		EntityHelper.setPetPlayerUUID(p, soldier);
		EntityHelper.setPetPlayerUID(p, soldier);
		level.addFreshEntity(soldier);
		// The hired soldier's level is 3 to 6, below the level of 5 that assignSoldier gives.
		soldier.setShipLevel(3 + level.getRandom().nextInt(4), true);
		soldier.addGrudge(3000);
		MaleVoices.thank(soldier);
		SoldierData.get(server).addActive(p.getUUID(), soldier.getUUID());
		FactionHelper.onShipJoined(p, soldier);
		level.sendParticles(ParticleTypes.END_ROD, soldier.getX(), soldier.getY() + 1.0, soldier.getZ(),
			20, 0.3, 0.6, 0.3, 0.03);
		level.playSound(null, soldier.getX(), soldier.getY(), soldier.getZ(),
			SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 0.6F, 1.3F);
		p.sendSystemMessage(Component.translatable("chat.shincolle:campaign.hired",
			soldier.getDisplayName(), cost).withStyle(ChatFormatting.AQUA));
		return true;
	}

	/** The commander panel's data: chapter, goal and progress, and in command the board. */
	public static CompoundTag panel(ServerPlayer p) {
		CompoundTag t = new CompoundTag();
		Story s = story(p);
		t.putInt("Chapter", s.chapter);
		// Before the first chapter is placed, only the chapter number is sent.
		if (s.chapter == NONE) return t;
		t.putInt("Number", number(s.chapter));
		t.putString("Goal", StoryHelper.json(goal(p)));
		int[] pr = progress(p);
		t.putInt("Prog", pr[0]);
		t.putInt("Need", pr[1]);
		if (s.chapter == COMMAND) {
			long now = p.level().getServer().overworld().getGameTime();
			// CalmLeft is never negative. ThreatLeft is sent only while a threat is set, and
			// PeaceLeft only while at peace.
			t.putLong("CalmLeft", Math.max(0L, s.calmUntil - now));
			if (s.threatUntil > 0L) t.putLong("ThreatLeft", Math.max(0L, s.threatUntil - now));
			if (Diplomacy.atPeace(p)) t.putLong("PeaceLeft", s.peaceUntil - now);
			t.putInt("EnemyLevel", EnemyLevel.at(p.level(), p.getX(), p.getZ()));
			ListTag out = new ListTag();
			// Reading ops here can itself trigger a draw or queue a redraw.
			ListTag list = ops(p);
			for (int i = 0; i < list.size(); i++) {
				CompoundTag op = list.getCompoundOrEmpty(i);
				Mission m = Mission.load(op.getCompoundOrEmpty("Mission"));
				int kind = op.getIntOr("Op", 0);
				CompoundTag o = new CompoundTag();
				o.putInt("Op", kind);
				o.putString("Title", StoryHelper.json(StoryHelper.title(m)));
				// Distance is -1 when the op lies in a different dimension from the player.
				o.putInt("Dist", p.level().dimension().identifier().toString().equals(m.dim)
					? StoryHelper.distance(p, m) : -1);
				o.putInt("Risk", risk(kind, m));
				o.putInt("Emeralds", m.emeralds);
				o.putInt("Merit", m.merit);
				if (!m.item.isEmpty()) o.putString("Item", m.item);
				out.add(o);
			}
			t.put("Ops", out);
			t.putBoolean("Busy", s.mission.active());
			t.putBoolean("Drawing", drawing(p));
		}
		return t;
	}
}
