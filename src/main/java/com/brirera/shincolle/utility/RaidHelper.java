package com.brirera.shincolle.utility;

import com.brirera.shincolle.capability.OriginalsData;
import com.brirera.shincolle.capability.RaidData;
import com.brirera.shincolle.capability.SoldierData;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.LegacyItems;
import com.brirera.shincolle.compat.LegacyMath;
import com.brirera.shincolle.crafting.ShipCalc;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.boss.EntityBoss;
import com.brirera.shincolle.entity.soldier.EntityArchitect;
import com.brirera.shincolle.entity.soldier.EntityBaseLeader;
import com.brirera.shincolle.entity.soldier.EntityResident;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.entity.soldier.SoldierLook;
import com.brirera.shincolle.entity.soldier.SoldierNames;
import com.brirera.shincolle.handler.ConfigHandler;
import com.brirera.shincolle.init.MachineSounds;
import com.brirera.shincolle.init.ModEntity;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.npc.CaptainHelper;
import com.brirera.shincolle.reference.Values;
import com.brirera.shincolle.story.BaseWorks;
import com.brirera.shincolle.story.Battle;
import com.brirera.shincolle.story.Campaign;
import com.brirera.shincolle.story.Home;
import com.brirera.shincolle.story.Invasion;
import com.brirera.shincolle.story.Notice;
import com.brirera.shincolle.story.Radar;
import com.brirera.shincolle.story.StoryData;
import com.brirera.shincolle.story.StoryHelper;
import com.brirera.shincolle.story.Visits;
import com.brirera.shincolle.story.War;
import com.brirera.shincolle.story.Wreck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Periodic raids against bases. Enemies spawn near a player's base in waves.
 * Defeating the whole raid yields scrap, ammo and a chance of an Original ship
 * egg. Opt-in: a player must register their base first.
 */
public final class RaidHelper {

	/** Tags any raider entity so discard/cleanup can find it. */
	public static final String TAG = "shincolle_raid";

	/** Tag for a scout raider. */
	public static final String SCOUT_TAG = "sc_scout";

	/** Raid kinds. */
	public static final int CLASSIC = 0, SCOUT = 1, REAL = 2;

	/** Base interval (~13 minutes) between an admiral's raids. */
	public static final long SCOUTS_EVERY = 16000L;

	/** Tags a raid captain mob. */
	public static final String CAPTAIN_TAG = "sc_raidcaptain";

	/**
	 * Raids live only in memory, keyed by admiral UUID; at server stop they are withdrawn rather
	 * than saved.
	 */
	private static final Map<UUID, Raid> ACTIVE = new HashMap<>();

	private RaidHelper() {}

	public static void init() {
		ServerTickEvents.END_SERVER_TICK.register(s -> SafeTick.run("raids", () -> tick(s)));
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			// Raiders are discarded on shutdown so a stopped raid leaves no tagged mobs behind.
			for (Raid r : ACTIVE.values()) r.withdraw(false);
			ACTIVE.clear();
		});
	}

	/** True if this is a raid mob whose raid is no longer running (e.g. a save
	 *  reloaded mid-raid) — callers should clean it up. */
	public static boolean isOrphanRaider(Entity e) {
		if (!e.entityTags().contains(TAG)) return false;
		// A tagged entity counts as orphaned unless some running raid lists its UUID in its
		// current wave.
		for (Raid r : ACTIVE.values()) if (r.raiders.contains(e.getUUID())) return false;
		return true;
	}

	public static Raid getRaid(UUID admiral) {
		return ACTIVE.get(admiral);
	}

	/** Jittered interval for an admiral's next raid/scout. */
	private static long nextDelay(RandomSource rand) {
		// Scales the base interval by 0.75–1.25, which gives 12000–20000 ticks (10–17 min).
		return (long) (SCOUTS_EVERY * (0.75 + rand.nextDouble() * 0.5));
	}

	/** Start a scout probe now; scouts never wreck the base. */
	public static boolean startScout(ServerPlayer admiral) {
		return start(admiral, SCOUT, null);
	}

	/** An enemy fleet approaches — begin the timed assault. */
	public static boolean startReal(ServerPlayer admiral, Component from) {
		return start(admiral, REAL, from);
	}

	/** Register (or move) the admiral's base to the given position. Also starts
	 *  their raid clock. */
	public static void setBase(ServerPlayer admiral, BlockPos pos) {
		MinecraftServer server = admiral.level().getServer();
		if (server == null) return;
		RaidData.get(server)
			.setBase(admiral.getUUID(), admiral.level().dimension().identifier().toString(),
				pos, server.overworld().getGameTime() + nextDelay(admiral.getRandom()));
		admiral.sendSystemMessage(Component.translatable("chat.shincolle:raid.base",
			pos.toShortString()).withStyle(ChatFormatting.GOLD));
	}

	/** The admiral's first headquarters fight. */
	public static boolean startFirst(ServerPlayer admiral) {
		if (!start(admiral)) return false;
		Raid r = ACTIVE.get(admiral.getUUID());
		r.first = true;
		r.undead = true; // the first fight is against the undead
		r.waves = 2;
		r.bar.setName(Component.translatable("chat.shincolle:raid.bar.undead", 1, r.waves));
		return true;
	}

	public static boolean startBig(ServerPlayer admiral) {
		if (!start(admiral)) return false;
		Raid r = ACTIVE.get(admiral.getUUID());
		r.big = true;
		r.waves = 3;
		r.bar.setName(Component.translatable("chat.shincolle:raid.bar", 1, r.waves));
		return true;
	}

	public static boolean start(ServerPlayer admiral) {
		return start(admiral, CLASSIC, null);
	}

	private static boolean start(ServerPlayer admiral, int kind, Component from) {
		MinecraftServer server = admiral.level().getServer();
		RaidData.Base base = server == null ? null : RaidData.get(server).get(admiral.getUUID());
		// Only one raid per admiral at a time. The base must be registered and the admiral must
		// stand in the base's dimension.
		if (base == null || ACTIVE.containsKey(admiral.getUUID())) return false;
		if (!admiral.level().dimension().identifier().toString().equals(base.dim)) return false;
		Raid r = new Raid(admiral, base.pos, kind, from);
		ACTIVE.put(admiral.getUUID(), r);
		// start the next clock now so a failed/skipped raid cannot be re-forced instantly
		base.nextRaid = server.overworld().getGameTime() + nextDelay(admiral.getRandom());
		RaidData.get(server).setDirty();
		// Stamps when this admiral's war last began, in overworld game time.
		StoryHelper.story(admiral).warAt = server.overworld().getGameTime();
		StoryData.get(server).setDirty();
		return true;
	}

	public static void stop(UUID admiral) {
		Raid r = ACTIVE.remove(admiral);
		if (r != null) r.withdraw(false);
	}

	/** The admiral fell during a raid: a real attack occupies the base. */
	public static void onAdmiralFell(ServerPlayer admiral) {
		Raid r = ACTIVE.get(admiral.getUUID());
		// An occupied real raid keeps running; the admiral has the longer away limit and wave
		// timer to retake the base.
		if (r != null && r.kind == REAL) { r.occupy(admiral); return; }
		// a lost first headquarters fight ends the raid and counts as a failed wave
		if (r != null && r.first) {
			// The raid is taken out of ACTIVE first, so the server tick cannot run it again after
			// withdraw.
			ACTIVE.remove(admiral.getUUID());
			r.withdraw(false);
			Campaign.onWave(admiral, false);
			return;
		}
		// other raids carry on
	}

	private static void tick(MinecraftServer server) {
		if (!ConfigHandler.raidEnabled) return;
		// Scheduling runs once per second (every 20 ticks); running raids still tick every tick
		// below.
		if (server.getTickCount() % 20 == 0) {
			RaidData data = RaidData.get(server);
			long now = server.overworld().getGameTime(); // world-time epoch (survives server restarts)
			for (var en : data.bases().entrySet()) {
				RaidData.Base base = en.getValue();
				// nextRaid is not advanced here; start() moves it forward once the raid actually
				// begins.
				if (now < base.nextRaid || ACTIVE.containsKey(en.getKey())) continue;
				ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
				if (p == null || !p.isAlive() || p.isSpectator()) continue;
				if (CommanderHelper.getLevel(p) < ConfigHandler.raidMinLevel) continue;
				if (p.level().getDifficulty() == Difficulty.PEACEFUL) continue;
				StoryData.Story st = StoryHelper.story(p);
				if (now < st.calmUntil) continue; // calm period: no raids
				if (st.realAt > 0) continue;      // a real attack is pending
				if (!p.level().dimension().identifier().toString().equals(base.dim)) continue;
				// must be near home so we never ambush a player far away
				if (p.blockPosition().distSqr(base.pos) > 96.0 * 96.0) continue;
				startScout(p);
			}
		}
		Iterator<Raid> it = ACTIVE.values().iterator();
		while (it.hasNext()) {
			Raid r = it.next();
			// Removal goes through the iterator, because a raid reports its own end by returning
			// false.
			if (!r.tick(server)) it.remove();
		}
	}

	public static class Raid {
		private static final int WARNING = 0, WAVE = 1, PAUSE = 2;

		public final UUID admiral;
		public final BlockPos base;
		public final int level;
		/** Including the first. */
		public int waves;
		/** This raid is the admiral's first headquarters fight. */
		public boolean first;
		/** A large assault: a level-90 admiral always meets a machine on the last wave. */
		public boolean big;
		/** The waves are undead instead of enemy soldiers. */
		public boolean undead;
		public final int kind;
		/** Who we are fighting, for scout/warning messages. */
		public final Component from;
		public int wave = 0;

		private int state = WARNING;
		private int timer;
		/** Consecutive ticks the admiral has been away from the base. */
		private int awayTicks = 0;
		/** How many mobs the current wave started with (for the boss bar). */
		private int waveSize = 1;
		private ServerLevel world;
		/**
		 * Holds only the current wave, and is cleared at each new wave and on withdraw.
		 */
		private final List<UUID> raiders = new ArrayList<>();
		final ServerBossEvent bar;
		/** A watch bell spotted the raid: raiders glow and the warning lasts longer. */
		private boolean watched;
		/** Highest garrison strength seen + whether the base is a ruin / fallen. */
		private int defenders;
		private boolean wrecked;
		private boolean fallen;
		/** How many more wrecks followed the first one. */
		private int wrecks;

		Raid(ServerPlayer admiral, BlockPos base, int kind, Component from) {
			this.admiral = admiral.getUUID();
			this.base = base;
			this.world = admiral.level();
			this.kind = kind;
			this.from = from != null ? from
				: Component.translatable("story.shincolle.enemyfleet");
			this.level = CommanderHelper.getLevel(admiral);
			this.waves = kind == SCOUT ? 1
				: kind == REAL ? (level >= 50 ? 3 : 2)
				: Math.min(6, 2 + level / 25);
			// Timers are in ticks: a scout warns for 200 ticks (10s), and others use the
			// configured seconds × 20.
			this.timer = kind == SCOUT ? 200 : ConfigHandler.raidWarningSeconds * 20;
			this.bar = new ServerBossEvent(UUID.randomUUID(),
				Component.translatable("chat.shincolle:raid.bar", 1, waves),
				BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_10);
			bar.setProgress(1.0f);
			// classic raids are undead until the admiral is story-ready
			this.undead = kind == CLASSIC && !StoryHelper.ready(admiral);
			if (undead) bar.setName(Component.translatable("chat.shincolle:raid.bar.undead", 1, waves));
			if (kind == SCOUT) bar.setName(Component.translatable("chat.shincolle:raid.bar.scout"));
			if (kind == REAL) bar.setName(Component.translatable("chat.shincolle:raid.bar.real", this.from, 1, waves));
			// A real raid passes the enemy name as the first argument; the other kinds pass the
			// warning seconds twice.
			notifyNear(Component.translatable(
				kind == SCOUT ? "chat.shincolle:raid.warning.scout"
					: kind == REAL ? "chat.shincolle:raid.warning.real"
					: undead ? "chat.shincolle:raid.warning.undead"
					: "chat.shincolle:raid.warning",
					kind == REAL ? this.from : ConfigHandler.raidWarningSeconds,
					ConfigHandler.raidWarningSeconds).withStyle(ChatFormatting.RED));
			world.playSound(null, base, SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 64f, 1f);
			alarm(admiral);
			// a watch at the base spots the raid early
			BlockPos bell = BaseWorks.watch(admiral.level().getServer(), admiral.getUUID(), base);
			if (bell != null) {
				this.watched = true;
				// 600 ticks is 30 seconds.
				this.timer += 600; // the bell gives you half a minute more to prepare
				notifyNear(Component.translatable("chat.shincolle:work.watch").withStyle(ChatFormatting.GOLD));
				world.playSound(null, bell, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 4f, 1f);
			}
		}

		/** Start the next wave now. */
		public void skipWarning() {
			// Setting 1 makes the next tick spawn the wave. It does nothing while a wave is
			// already fighting.
			if (state != WAVE) timer = 1;
		}

		/** Raiders of the current wave. */
		public List<UUID> raiders() { return raiders; }

		/** How many of the current wave's raiders are still alive. */
		public int aliveRaiders() {
			int n = 0;
			for (UUID u : raiders) {
				Entity e = world.getEntity(u);
				// A surrendered soldier no longer counts toward the wave.
				if (e instanceof EntitySoldierMob m && m.isAlive() && !m.isSurrendered()) n++;
				else if (e instanceof EntityBoss b && b.isAlive()) n++;
				else if (e instanceof Monster mm && !(e instanceof EntitySoldierMob) && mm.isAlive()) n++;
			}
			return n;
		}

		/** @return false once the raid is over and can be removed. */
		boolean tick(MinecraftServer server) {
			ServerPlayer p = server.getPlayerList().getPlayer(admiral);
			boolean near = p != null && p.isAlive() && p.level() == world
				&& p.blockPosition().distSqr(base) < 160 * 160;
			// away this long: the raid fizzles. After an occupation it holds longer.
			awayTicks = near ? 0 : awayTicks + 1;
			// awayTicks grows once per tick and resets to 0 the moment the admiral is back within
			// 160 blocks. The limit is 1200 ticks (60s), or 6000 ticks (5 min) once the base has
			// fallen.
			if (awayTicks > (fallen ? 6000 : 1200)) { // 5 min occupation, 1 min otherwise
				withdraw(true);
				if (first && p != null) Campaign.onWave(p, false);
				else if (p != null && kind == REAL) War.defeated(p, Home.plot(p), false);
				else if (p != null && kind == CLASSIC) Invasion.calm(p);
				return false;
			}
			// show the bar to players near the base
			if (server.getTickCount() % 20 == 0) {
				for (ServerPlayer sp : world.players()) {
					// Membership is refreshed once a second, so players leaving the 128-block
					// circle lose the bar within 20 ticks.
					if (sp.blockPosition().distSqr(base) < 128 * 128) bar.addPlayer(sp);
					else bar.removePlayer(sp);
				}
			}

			switch (state) {
				case WARNING, PAUSE -> {
					timer--;
					// WARNING and PAUSE share one countdown. When it hits 0 the next wave spawns,
					// and that wave gets 240·20 = 4800 ticks (4 min) to be cleared.
					if (timer <= 0) { spawnWave(p); state = WAVE; timer = 240 * 20; }
					return true;
				}
				case WAVE -> {
					int alive = aliveRaiders();
					// Surrendered soldiers no longer count as alive, so the bar drops as they give
					// up.
					bar.setProgress(Math.max(0f, (float) alive / waveSize));
					// a wave that breaks the defense wrecks the base; judged against
					// the strongest defense seen so far
					if (server.getTickCount() % 20 == 0 && alive > 0 && kind != SCOUT) {
						int d = defendersNow();
						if (d > defenders) defenders = d;
						// The wave counts as beaten when the defenders left are at most a fifth of
						// the highest count seen, using integer division. A peak of 12 gives 12/5
						// = 2, so two or fewer left breaks the defense; a peak below 5 gives 0, so
						// every defender must be gone. If no defender was ever seen, the base
						// falls only when it is occupied or the admiral is not near.
						boolean beaten = defenders > 0 ? d <= defenders / 5 : (fallen || !near);
						// while the attack holds, another wreck every 60s (up to six more)
						if (beaten && (!wrecked || (server.getTickCount() % 1200 == 0 && wrecks < 6))) {
							if (wrecked) wrecks++;
							wrecked = true;
							wreck(p);
						}
					}
					// herd stragglers toward the base while the admiral is near
					if (server.getTickCount() % 20 == 0 && alive > 0 && near)
						straggle(p);
					// --timer runs only while raiders live, so the wave ends as soon as all are
					// down or the 4-minute timer runs out, whichever comes first.
					if (alive > 0 && --timer > 0) return true;

					discardRaiders();
					if (wave >= waves) {
						victory(p);
						if (first && p != null) Campaign.onWave(p, true);
						else if (p != null && kind == REAL) {
							War.held(p);
							if (wrecked) War.defeated(p, Home.plot(p), true);
						}
						else if (p != null && kind == CLASSIC) Invasion.calm(p);
						return false;
					}
					state = PAUSE;
					timer = 100; // ~5 seconds of breathing room
					return true;
				}
			}
			return true;
		}

		/** The admiral fell to the attackers. */
		void occupy(ServerPlayer p) {
			if (fallen) return;
			fallen = true;
			// This stretches the current countdown to at least 6000 ticks (5 min).
			timer = Math.max(timer, 6000); // 5 minutes to take it back
			p.sendSystemMessage(Component.translatable("chat.shincolle:raid.occupied")
				.withStyle(ChatFormatting.RED));
		}

		private void wreck(ServerPlayer p) {
			if (!ConfigHandler.invasionWreck) return;
			Home.Plot plot = p != null ? Home.plot(p) : null;
			if (plot != null) Wreck.startBase(world, plot);
			else Wreck.start(world, base, "base");
			notifyNear(Component.translatable("chat.shincolle:invasion.basewreck")
				.withStyle(ChatFormatting.RED));
		}

		/** How many guards, residents and owned entities still defend the base. */
		private int defendersNow() {
			// The box reaches 48 blocks to each side and 24 up and down from the base block.
			AABB box = new AABB(base).inflate(48, 24, 48);
			return world.getEntitiesOfClass(LivingEntity.class, box, e -> {
				if (!e.isAlive()) return false;
				// Downed ships do not count as defenders.
				if (e instanceof PlayableShipEntity s && s.isDowned()) return false;
				// Any entity tagged with the sc_guard_ prefix counts, whatever its type.
				for (String t : e.entityTags()) if (t.startsWith("sc_guard_")) return true;
				return e instanceof EntityResident
					|| e instanceof EntityBaseLeader
					|| e instanceof EntityArchitect
					|| (e instanceof OwnableEntity o && admiral.equals(LegacyEntities.ownerUUID(o)));
			}).size();
		}

		private void spawnWave(ServerPlayer target) {
			wave++;
			raiders.clear();
			RandomSource rand = world.getRandom();
			if (undead) { spawnUndead(target, rand); return; }
			if (kind == SCOUT) { spawnScouts(target, rand); return; }
			// Crew size is 2 + level/10 + (wave − 1), capped at 16. Level 40 on wave 3 gives 2 + 4
			// + 2 = 8.
			int size = Math.min(16, 2 + level / 10 + (wave - 1));
			// one common spot for this wave
			int rank;
			BlockPos spot = findSpawn(rand);
			for (int i = 0; i < size; i++) {
				// crews grow tougher with the admiral's level; final wave brings the officers
				rank = rand.nextDouble() < Math.min(0.6, level / 150.0) ? 1 : 0;
				// The first mob of the last wave is always an officer: rank 3 from level 70, rank
				// 2 from 30, otherwise rank 1.
				if (wave == waves && i == 0) rank = level >= 70 ? 3 : (level >= 30 ? 2 : 1);
				EntitySoldierMob mob = ModEntity.type(EntitySoldierMob.class)
					.create(world, EntitySpawnReason.EVENT);
				if (mob == null) continue;
				int rx = spot.getX() + rand.nextInt(7) - 3;
				int rz = spot.getZ() + rand.nextInt(7) - 3;
				int ry = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, rx, rz);
				// If the jittered column sits more than 4 blocks above or below the spot, the mob
				// is put on the spot itself.
				if (Math.abs(ry - spot.getY()) > 4) { rx = spot.getX(); rz = spot.getZ(); ry = spot.getY(); }
				mob.snapTo(rx + 0.5, ry + 0.2, rz + 0.5, rand.nextFloat() * 360, 0);
				// the attackers belong to a faction hostile to the admiral
				int enemy = FactionHelper.enemyOf(target, rand);
				mob.setSpawnFaction(enemy);
				mob.addTag(Battle.garrisonTag(enemy));
				// the final wave's first high-rank mob is a named captain
				boolean captain = wave == waves && i == 0 && rank >= 2;
				if (captain) {
					long look = SoldierData.get(world.getServer()).newLook(LegacyMath.random(rand),
						enemy, -1);
					mob.setLook(look);
					String g = SoldierLook.get(look, SoldierLook.GENDER) == SoldierLook.MALE ? "m" : "f";
					mob.setCustomName(Component.translatable(
						"entity.shincolle:raid.captain." + g,
						SoldierNames.get(look)).withStyle(ChatFormatting.RED));
					mob.setCustomNameVisible(true);
					mob.addTag(CAPTAIN_TAG);
				}
				mob.initAttrs(rank);
				// watched raiders glow
				if (watched) mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, 6000, 0, false, false));
				mob.setPersistenceRequired();
				mob.addTag(TAG);
				world.addFreshEntity(mob);
				if (target != null) mob.setTarget(target); // hunt the admiral on sight
				raiders.add(mob.getUUID());
				if (captain && target != null) {
					// announce the captain to the admiral
					String g = SoldierLook.get(mob.getLook(), SoldierLook.GENDER) == SoldierLook.MALE ? "m" : "f";
					Notice.send(target,
						Component.translatable(
							"chat.shincolle:raid.captain", mob.getDisplayName()),
						Component.translatable(
							"chat.shincolle:raid.captain.line." + g), mob, 0xE04050);
					target.sendSystemMessage(Component.translatable(
						"chat.shincolle:raid.captain", mob.getDisplayName()).withStyle(ChatFormatting.RED));
				}
			}
			// at level 90+ the final wave of a real attack brings an original ship
			// and three machines
			if (kind == REAL && wave == waves && level >= 90) {
				// This is a roll separate from the crews'. The original and all three machines
				// share this one faction.
				int enemy = FactionHelper.enemyOf(target, rand);
				Entity o = originalOf(enemy, spot.offset(-3, 0, 3));
				if (o != null) {
					o.addTag(TAG);
					raiders.add(o.getUUID());
					if (target != null && o instanceof Mob mob) mob.setTarget(target);
				}
				for (int k = 0; k < 3; k++) {
					EntityBoss b = Invasion.machine(world, enemy, spot.offset(4 + k * 5, 0, 4), base);
					if (b != null) { b.addTag(TAG); raiders.add(b.getUUID()); }
				}
				notifyNear(Component.translatable("chat.shincolle:raid.great", from)
					.withStyle(ChatFormatting.DARK_RED));
			} else if (kind == CLASSIC && wave == waves && level >= 90
					&& (big || rand.nextFloat() < 0.3f)) {
				// a machine lands beside the crews
				EntityBoss b = Invasion.machine(world,
					FactionHelper.enemyOf(target, rand), spot.offset(4, 0, 4), base);
				if (b != null) {
					b.addTag(TAG);
					raiders.add(b.getUUID());
					notifyNear(Component.translatable("chat.shincolle:invasion.machine",
						b.getType().getDescription(), Component.translatable(
							"story.shincolle.place.base")).withStyle(ChatFormatting.DARK_RED));
				}
			}

			// waveSize is taken after bosses and the original are added, so they count toward the
			// bar. The minimum of 1 keeps the progress division off zero.
			waveSize = Math.max(1, raiders.size());
			bar.setName(kind == REAL
				? Component.translatable("chat.shincolle:raid.bar.real", from, wave, waves)
				: Component.translatable("chat.shincolle:raid.bar", wave, waves));
			bar.setProgress(1.0f);
			world.playSound(null, spot, SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 64f, 1.2f);
			if (wave > 1) alarm(target); // follow-up attacks alert nearby players in the radius
		}

		/** A scout wave: a few low-rank enemy soldiers landing near the base. */
		private void spawnScouts(ServerPlayer target, RandomSource rand) {
			// Scouts are 1 below level 25, 2 below level 60, and 3 from then on.
			int size = level < 25 ? 1 : (level < 60 ? 2 : 3);
			BlockPos spot = findLand(rand); // scouts land on dry ground
			int enemy = FactionHelper.enemyOf(target, rand);
			for (int i = 0; i < size; i++) {
				EntitySoldierMob mob = ModEntity.type(EntitySoldierMob.class)
					.create(world, EntitySpawnReason.EVENT);
				if (mob == null) continue;
				int rx = spot.getX() + rand.nextInt(5) - 2;
				int rz = spot.getZ() + rand.nextInt(5) - 2;
				int ry = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, rx, rz);
				if (Math.abs(ry - spot.getY()) > 4) { rx = spot.getX(); rz = spot.getZ(); ry = spot.getY(); }
				mob.snapTo(rx + 0.5, ry + 0.2, rz + 0.5, rand.nextFloat() * 360, 0);
				mob.setSpawnFaction(enemy);
				mob.addTag(Battle.garrisonTag(enemy));
				mob.addTag(SCOUT_TAG);
				mob.initAttrs(0);
				if (watched) mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, 6000, 0, false, false));
				mob.setPersistenceRequired();
				mob.addTag(TAG);
				raiders.add(mob.getUUID());
				// The UUID is listed before the add and taken back out if the world rejects the
				// mob, so raiders only ever holds spawned entities.
				if (world.addFreshEntity(mob)) {
					if (target != null) mob.setTarget(target);
				} else raiders.remove(mob.getUUID());
			}
			waveSize = Math.max(1, raiders.size());
			bar.setName(Component.translatable("chat.shincolle:raid.bar.scout"));
			bar.setProgress(1.0f);
		}

		/** Spawns a free original ship of the given faction as a hostile captain,
		 *  or returns null if none is available. */
		private Entity originalOf(int faction, BlockPos at) {
			int cls = Visits.freeOriginal(world, faction);
			// A negative class means no free original of this faction.
			if (cls < 0) return null;
			EntityType<?> t =
				LegacyEntities.type(ShipCalc.getEntityToSpawnName(cls));
			Entity e = t == null ? null : t.create(world, EntitySpawnReason.EVENT);
			if (!(e instanceof PlayableShipEntity ship)) return null;
			int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.getX(), at.getZ());
			CaptainHelper.makeCaptain(ship, faction, new BlockPos(at.getX(), y, at.getZ()), 30);
			ship.snapTo(at.getX() + 0.5, y, at.getZ() + 0.5, 0f, 0f);
			// Null when the world refuses the entity, so the caller adds nothing to the raid.
			return world.addFreshEntity(ship) ? ship : null;
		}

		/**
		 * Undead wave: vanilla zombies and skeletons in leather helmets that walk
		 * in and disperse when the wave ends.
		 */
		private void spawnUndead(ServerPlayer target, RandomSource rand) {
			// Undead count is 3 + wave + level/15, where the level part is capped at 3. Wave 2 at
			// level 45 gives 3 + 2 + 3 = 8.
			int size = 3 + wave + Math.min(3, level / 15);
			BlockPos spot = findLand(rand);
			for (int i = 0; i < size; i++) {
				// Indices 2, 5, 8… are skeletons, so a wave of 5 has one archer.
				boolean bones = (i % 3) == 2; // a third of them shoot
				Monster mob = (Monster)
					(bones ? EntityTypes.SKELETON
						: EntityTypes.ZOMBIE)
						.create(world, EntitySpawnReason.EVENT);
				if (mob == null) continue;
				int rx = spot.getX() + rand.nextInt(7) - 3;
				int rz = spot.getZ() + rand.nextInt(7) - 3;
				int ry = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, rx, rz);
				if (Math.abs(ry - spot.getY()) > 4) { rx = spot.getX(); rz = spot.getZ(); ry = spot.getY(); }
				mob.snapTo(rx + 0.5, ry, rz + 0.5, rand.nextFloat() * 360, 0);
				// finalizeSpawn runs before the equipment is set, so the helmet and bow below
				// replace whatever it handed out.
				mob.finalizeSpawn(world, world.getCurrentDifficultyAt(spot), EntitySpawnReason.EVENT, null);
				// A helmet keeps vanilla zombies and skeletons from burning in daylight. Its drop
				// chance is 0, so killing them yields no helmets.
				mob.setItemSlot(EquipmentSlot.HEAD,
					new ItemStack(Items.LEATHER_HELMET));
				mob.setDropChance(EquipmentSlot.HEAD, 0f);
				if (bones) mob.setItemSlot(EquipmentSlot.MAINHAND,
					new ItemStack(Items.BOW));
				if (watched) mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, 6000, 0, false, false));
				mob.setPersistenceRequired();
				mob.addTag(TAG);
				raiders.add(mob.getUUID());
				if (world.addFreshEntity(mob)) { if (target != null) mob.setTarget(target); }
				else raiders.remove(mob.getUUID());
			}
			waveSize = Math.max(1, raiders.size());
			bar.setName(Component.translatable("chat.shincolle:raid.bar.undead", wave, waves));
			bar.setProgress(1.0f);
			world.playSound(null, spot, SoundEvents.ZOMBIE_AMBIENT,
				SoundSource.HOSTILE, 4f, 0.8f);
			if (wave > 1) alarm(target);
		}

		/** A dry landing spot near the base — falls back to findSpawn. */
		private BlockPos findLand(RandomSource rand) {
			for (int i = 0; i < 40; i++) {
				double ang = rand.nextDouble() * Math.PI * 2;
				int dist = 22 + rand.nextInt(15);
				int x = base.getX() + (int) (Math.cos(ang) * dist);
				int z = base.getZ() + (int) (Math.sin(ang) * dist);
				if (!world.hasChunkAt(new BlockPos(x, base.getY(), z))) continue;
				int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
				BlockPos p = new BlockPos(x, y, z);
				// Dry means no fluid in or under the column and two free blocks for the mob to
				// stand in.
				if (world.getFluidState(p.below()).isEmpty() && world.getFluidState(p).isEmpty() // land
						&& world.isEmptyBlock(p) && world.isEmptyBlock(p.above()))
					return p;
			}
			// After 40 failed tries the search falls back to findSpawn, which may return a water
			// spot.
			return findSpawn(rand);
		}

		/** Sound the alarm for the admiral and players near the base. */
		private void alarm(ServerPlayer admiral) {
			if (admiral != null) MachineSounds.alarm(admiral);
			for (ServerPlayer sp : world.getEntitiesOfClass(ServerPlayer.class,
					new AABB(base).inflate(96, 64, 96))) {
				// The admiral is skipped here so they are not alarmed twice.
				if (sp != admiral) MachineSounds.alarm(sp);
			}
		}

		/** Keep living raiders aimed at the base and report them to the radar. */
		private void straggle(ServerPlayer p) {
			long now = world.getGameTime();
			// everything left standing
			List<LivingEntity> left = new ArrayList<>();
			for (UUID u : raiders) {
				Entity e = world.getEntity(u);
				if (e instanceof EntityBoss b && b.isAlive()) {
					left.add(b);
				}
				if (e instanceof Monster dead && !(e instanceof EntitySoldierMob)
						&& dead.isAlive()) {
					left.add(dead);
					// Idle undead within 48 blocks go after the admiral; the rest walk to the
					// base.
					if (dead.getTarget() == null && dead.distanceToSqr(p) < 48 * 48)
						dead.setTarget(p);
					else if (dead.getTarget() == null)
						dead.getNavigation().moveTo(
							base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 1.0);
					continue;
				}
				if (e instanceof EntitySoldierMob m && m.isAlive() && !m.isSurrendered()) {
					left.add(m);
					// idle soldiers are brought back toward the base
					if (Battle.idle(m, p, now)) {
						Battle.bringTo(world, m, base.getX() + 0.5,
							base.getZ() + 0.5, base.getY(), 6, 20, null, now);
					}
				}
			}
			// The radar gets every survivor, bosses included.
			Radar.tick(p, Radar.key(base.getX(), base.getZ()), left, now);
		}

		/**
		 * Find a landing spot near the base: prefer one over water, else dry
		 * ground, else a point 20 blocks east of the base.
		 */
		private BlockPos findSpawn(RandomSource rand) {
			BlockPos land = null;
			for (int i = 0; i < 32; i++) {
				double ang = rand.nextDouble() * Math.PI * 2;
				int dist = 22 + rand.nextInt(15);
				int x = base.getX() + (int) (Math.cos(ang) * dist);
				int z = base.getZ() + (int) (Math.sin(ang) * dist);
				// Columns in unloaded chunks are skipped, so the search never forces a chunk load
				// and may come up empty.
				if (!world.hasChunkAt(new BlockPos(x, base.getY(), z))) continue; // never load a chunk
				int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
				BlockPos p = new BlockPos(x, y, z);
				// The first water column wins at once. A dry column is only remembered as a
				// fallback, and only the first one found.
				if (world.getFluidState(p.below()).is(FluidTags.WATER)) return p; // sea landing
				if (land == null && world.isEmptyBlock(p) && world.isEmptyBlock(p.above()))
					land = p;
			}
			if (land != null) return land;
			// The last resort is the surface 20 blocks east of the base; it is used when all 32
			// tries hit unloaded chunks or blocked columns.
			BlockPos b = base.offset(20, 0, 0);
			return new BlockPos(b.getX(),
				world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, b.getX(), b.getZ()),
				b.getZ());
		}

		private void discardRaiders() {
			for (UUID u : raiders) {
				Entity e = world.getEntity(u);
				// Surrendered soldiers are not discarded. Their raid tag is removed further down,
				// so isOrphanRaider will not sweep them up later.
				if (e instanceof EntitySoldierMob m && !m.isSurrendered()) e.discard();
				else if (e instanceof EntityBoss) e.discard();
				else if (e instanceof Monster && !(e instanceof EntitySoldierMob)) {
					world.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 0.8, e.getZ(),
						10, 0.3, 0.5, 0.3, 0.02); // undead vanish in a puff
					e.discard();
				} else if (e != null) e.removeTag(TAG); // surrendered: stays, no longer a raider
			}
			raiders.clear();
		}

		void withdraw(boolean message) {
			discardRaiders();
			bar.removeAllPlayers();
			if (message) notifyNear(Component.translatable("chat.shincolle:raid.retreat").withStyle(ChatFormatting.GRAY));
		}

		private void victory(ServerPlayer p) {
			bar.removeAllPlayers();
			if (kind != SCOUT) notifyNear(Component.translatable("chat.shincolle:raid.victory").withStyle(ChatFormatting.GOLD));

			RandomSource rand = world.getRandom();
			if (p != null) {
				StoryHelper.story(p).wins++;
				// scouts give far less reward
				CommanderHelper.addExp(p, kind == SCOUT ? 10 + level : 40 + level * 8);
				FactionHelper.addMerit(p, kind == SCOUT ? 3 : 20 + waves * 5);
				if (kind == SCOUT) {
					notifyNear(Component.translatable("chat.shincolle:raid.scouts.gone").withStyle(ChatFormatting.GOLD));
					return;
				}
			}

			List<ItemStack> loot = new ArrayList<>();
			// Amounts grow with level: at level 50 that is 14 Grudge, 7 of each AbyssMetal kind
			// and 14 Ammo.
			loot.add(LegacyItems.stack(ModItems.GRUDGE.get(), 4 + level / 5, 0));
			loot.add(LegacyItems.stack(ModItems.ABYSSIUM.get(), 2 + level / 10, 0));
			loot.add(LegacyItems.stack(ModItems.POLYMETAL.get(), 2 + level / 10, 0));
			loot.add(LegacyItems.stack(ModItems.AMMO.get(), 4 + level / 5, 0));
			if (rand.nextInt(100) < 30) loot.add(new ItemStack(ModItems.CommanderLog));

			// modest chance at an Original egg — far rarer than anything else
			if (rand.nextDouble() * 100.0 < 3.0 + level * 0.07) {
				List<Integer> free = new ArrayList<>();
				// only released originals of a faction the admiral serves
				OriginalsData od = OriginalsData.get(world.getServer());
				for (Integer cls : Values.ShipAttrMap.keySet()) {
					OriginalsData.Entry e = od.get(cls);
					// An original with no entry in OriginalsData counts as released.
					if (OriginalsHelper.isOriginal(cls) && (e == null || e.released)
							&& (p == null || FactionHelper.servesFaction(p, cls)))
						free.add(cls);
				}
				if (!free.isEmpty()) {
					int cls = free.get(rand.nextInt(free.size()));
					loot.add(com.brirera.shincolle.ship.ShipEggs.eggOf(com.brirera.shincolle.construction.ShipRoll.type(cls)));
				}
			}

			for (ItemStack s : loot) {
				ItemEntity item = new ItemEntity(world, base.getX() + 0.5, base.getY() + 1.5, base.getZ() + 0.5, s);
				item.setDeltaMovement(rand.nextGaussian() * 0.08, 0.25, rand.nextGaussian() * 0.08);
				world.addFreshEntity(item);
			}
			world.sendParticles(ParticleTypes.FIREWORK, base.getX() + 0.5, base.getY() + 2.0, base.getZ() + 0.5,
				40, 0.6, 0.8, 0.6, 0.08);
			world.playSound(null, base, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1f, 0.8f);
		}

		private void notifyNear(Component msg) {
			for (ServerPlayer sp : world.players()) {
				// Only players in the raid's world are reached: the admiral at any distance there,
				// others within 128 blocks.
				if (sp.getUUID().equals(admiral) || sp.blockPosition().distSqr(base) < 128 * 128) sp.sendSystemMessage(msg);
			}
		}
	}
}
