package com.brirera.shincolle.story;

import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.LegacyWorld;
import com.brirera.shincolle.entity.boss.EntityBoss;
import com.brirera.shincolle.entity.other.EntityTransportPlane;
import com.brirera.shincolle.entity.soldier.EntityScientist;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.entity.soldier.SoldierLook;
import com.brirera.shincolle.entity.soldier.SoldierNames;
import com.brirera.shincolle.init.MachineSounds;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.worldgen.road.SiteIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Missions aimed at a single marked target: a weapon at a production site, or
 * a person (traitor, scientist, agitator) hidden at an enemy site.
 *
 * <p>Once a person is found and alarmed, an escape transport is called. If the
 * person gets away, they come back later as a named NEMESIS that hunts the
 * player.
 */
public final class Mark {

	// Marks can be:
	//		weapon			- the boss at a production site
	//		traitor/scientist/agitator - live people sheltered on the other side
	//		nemesis			- a person who escaped earlier
	// Persons alone trigger the escape clock.
	public static final String WEAPON = "weapon";
	public static final String TRAITOR = "traitor", SCIENTIST = "scientist", AGITATOR = "agitator", NEMESIS = "nemesis";

	/** tag carried by a spawned marked person */
	public static final String TAG = "sc_mark";
	/** tag for marked individuals' bodyguards */
	public static final String GUARD_TAG = "sc_markguard";

	/** ticks a known mark may stay missing before it is spawned again */
	public static final int MISSING = 200;
	/** how many failed spawn attempts before the marked party is declared lost */
	public static final int TRIES = 6;
	/** distance to the target within which seeing the player raises the alarm */
	public static final int ALARM_NEAR = 36;
	/** also alarm after this many ticks of the live stage regardless */
	public static final int ALARM_AFTER = 1800;
	/** ticks between the alarm and the escape transport arriving */
	public static final int EXTRACT = 2400;
	/** how many ticks before arrival the transport is called */
	public static final int PLANE_FLIGHT = 70;
	/** ticks after the transport's arrival time after which an alarmed person is gone while the player is away */
	public static final int GONE_AFTER = 1_200;

	/**
	 * Ticks from an escape until the nemesis rises, for example 12000 ticks at 20 per second is
	 * ten minutes. A dropped nemesis mission waits half of this.
	 */
	public static final long NEMESIS_AFTER = 12_000L;

	private Mark() {
	}

	public static void init() {
		// When a marked thing dies, its killer's admiral or a player at the site wins
		ServerLivingEntityEvents.AFTER_DEATH.register((e, src) -> {
			if (e.level().isClientSide() || e.level().getServer() == null)
				return;
			boolean weapon = e instanceof EntityBoss b && b.hasSite();
			if (!weapon && !e.entityTags().contains(TAG))
				return;
			MinecraftServer server = e.level().getServer();
			// The direct attacker is used if there is one; otherwise the kill credit is used.
			Entity by = src.getEntity() != null ? src.getEntity() : e.getKillCredit();
			for (ServerPlayer p : server.getPlayerList().getPlayers()) {
				StoryData.Mission m = StoryHelper.story(p).mission;
				if (!has(m) || !isIt(m, e))
					continue;
				// The mission is won if the killer belongs to this player's admiral or the player
				// is in the same level within 110 blocks of the target. Otherwise the mark is gone
				// for this player. Every player whose mission matches is handled.
				boolean hers = Battle.admiralOf(server, by) == p;
				boolean there = p.level() == e.level()
						&& Math.hypot(p.getX() - m.x, p.getZ() - m.z) < 110D;
				if (hers || there)
					won(p, m, e);
				else
					beaten(p, m, "chat.shincolle:mark.gone", false);
			}
		});
		// A marked entity that loads while no mission wants it is discarded.
		ServerEntityEvents.ENTITY_LOAD.register((e, level) -> {
			if (!e.entityTags().contains(TAG) || level.getServer() == null)
				return;
			if (wanted(level.getServer(), e.getUUID()))
				return;
			// Deferred to the server's task queue instead of discarding during loading.
			level.getServer().execute(() -> {
				// Checked again inside the task because a mission may claim the entity, or it may
				// be removed, between loading and the time the task runs.
				if (!e.isRemoved() && !wanted(level.getServer(), e.getUUID()))
					e.discard();
			});
		});
	}

	private static boolean wanted(MinecraftServer server, UUID id) {
		String s = id.toString();
		for (Map.Entry<UUID, StoryData.Story> en : StoryData.get(server).all().entrySet()) {
			StoryData.Mission m = en.getValue().mission;
			// The "-" default can never equal a UUID string, so marks without an Id claim nothing.
			if (has(m) && s.equals(mark(m).getStringOr("Id", "-")))
				return true;
		}
		return false;
	}

	// ============================================================ DESCRIPTION

	public static boolean has(StoryData.Mission m) {
		return m.active() && m.extra.contains("Mark");
	}

	public static CompoundTag mark(StoryData.Mission m) {
		return m.extra.getCompoundOrEmpty("Mark");
	}

	public static String kind(StoryData.Mission m) {
		return mark(m).getStringOr("Kind", "");
	}

	public static boolean person(String kind) {
		return TRAITOR.equals(kind) || SCIENTIST.equals(kind) || AGITATOR.equals(kind);
	}

	/** Does this entity match the description this mark was made for? */
	static boolean isIt(StoryData.Mission m, Entity e) {
		CompoundTag mk = mark(m);
		// The "-" default can never equal a UUID string, so an unset Id never matches.
		if (e.getUUID().toString().equals(mk.getStringOr("Id", "-")))
			return true;
		// A weapon is the boss of its site
		return WEAPON.equals(mk.getStringOr("Kind", ""))
				&& e instanceof EntityBoss b && b.hasSite()
				&& b.siteX() == mk.getIntOr("SiteX", 0) && b.siteZ() == mk.getIntOr("SiteZ", 0);
	}

	public static Component name(StoryData.Mission m) {
		return StoryHelper.text(mark(m).getStringOr("Name", ""));
	}

	// ============================================================ SETUP

	/** Mark the weapon of the production site at (sx, sz) as the mission's target. */
	public static void weapon(StoryData.Mission m, int sx, int sz, int side) {
		CompoundTag mk = new CompoundTag();
		mk.putString("Kind", WEAPON);
		mk.putInt("SiteX", sx);
		mk.putInt("SiteZ", sz);
		mk.putInt("Side", side);
		mk.putString("Name", StoryHelper.json(ProjectHelper.weaponName(side, sx, sz)));
		mk.putString("Type", BuiltInRegistries.ENTITY_TYPE.getKey(ProjectHelper.weaponOf(side, sx, sz)).toString());
		m.extra.put("Mark", mk);
	}

	/** Whether a site of the given kind can hide this kind of mark. */
	private static boolean hides(String kind, int tier, String place) {
		// A scientist hides in a lab, a traitor in a camp or outpost, anyone
		// else in an outpost or, from tier 3, a city.
		return switch (kind) {
			case SCIENTIST -> "lab".equals(place);
			case TRAITOR -> "camp".equals(place) || "outpost".equals(place);
			default -> "outpost".equals(place) || tier >= 3 && "city".equals(place);
		};
	}

	/**
	 * Put up an "eliminate the traitor / scientist / agitator" mission at a
	 * suitable enemy site. Returns false if none was found.
	 */
	public static boolean order(ServerPlayer p, Entity giver, int faction, int tier) {
		if (tier < 2 || faction == FactionHelper.NONE)
			return false;
		ServerLevel ow = p.level().getServer().overworld();
		// Factions are 0 and 1, so the enemy is the other one.
		int enemy = 1 - faction;
		List<String> kinds = new ArrayList<>(List.of(TRAITOR, SCIENTIST, AGITATOR));
		// Try the kinds in random order
		Collections.shuffle(kinds, new Random(p.getRandom().nextLong()));
		for (String kind : kinds) {
			SiteIndex.Site site = StoryHelper.site(ow, giver.blockPosition(), enemy, 150D, 2500D,
					k -> hides(kind, tier, k));
			if (site == null)
				continue;
			StoryData.Mission m = new StoryData.Mission();
			m.type = 3;
			m.faction = faction;
			StoryHelper.aim(m, site);
			m.giver = StoryHelper.json(giver.getDisplayName());
			double d = Math.hypot(m.x - giver.getX(), m.z - giver.getZ());
			// The site tier is capped at 4. For example, w = 2 and d = 900 give 28 emeralds, 63
			// merit and 190 exp.
			int w = Math.min(4, StoryHelper.kindTier(StoryHelper.kindOf(site)));
			m.emeralds = 12 + 6 * w + (int) (d / 200D);
			m.merit = 30 + 12 * w + (int) (d / 100D);
			m.exp = 90 + 35 * w + (int) (d / 30D);
			m.trust = 10;
			m.high = true;
			m.extra.putInt("Tier", tier);
			m.extra.putString("Kind", StoryHelper.kindOf(site));
			m.extra.putBoolean("Eliminate", true);
			m.extra.put("Mark", who(p, kind, faction, enemy));
			StoryHelper.assign(p, m);
			return true;
		}
		return false;
	}

	private static CompoundTag who(ServerPlayer p, String kind, int faction, int enemy) {
		Random r = new Random(p.getRandom().nextLong());
		// Scientists are either gender evenly; the others are gender 1 70% of the time
		int gender = SCIENTIST.equals(kind) ? r.nextInt(2) : (r.nextInt(100) < 70 ? SoldierLook.MALE : SoldierLook.FEMALE);
		// A traitor is drawn with the giver's own faction look; the others are drawn with the
		// enemy's. Side is stored as the enemy for every kind.
		long look = SoldierLook.random(r, TRAITOR.equals(kind) ? faction : enemy, gender);
		if (gender == SoldierLook.MALE && !SCIENTIST.equals(kind))
			look = SoldierLook.set(look, SoldierLook.GEAR, SoldierLook.GEAR_OFFICER);
		CompoundTag mk = new CompoundTag();
		mk.putString("Kind", kind);
		mk.putLong("Look", look);
		mk.putInt("Side", enemy);
		mk.putString("Name", StoryHelper.json(title(kind, look)));
		return mk;
	}

	public static Component title(String kind, long look) {
		// Field 1 of the look gives the gender: 1 is "m", anything else is "f". The nemesis key
		// has no gender suffix.
		String g = SoldierLook.get(look, SoldierLook.GENDER) == SoldierLook.MALE ? "m" : "f";
		return Component.translatable("entity.shincolle.mark." + kind + (NEMESIS.equals(kind) ? "" : ("." + g)),
				SoldierNames.get(look));
	}

	// ============================================================ TICKING

	/** Per-tick tracking of the mark. */
	static void tick(ServerPlayer p, StoryData.Mission m, long now) {
		MinecraftServer server = p.level().getServer();
		ServerLevel level = server.overworld();
		CompoundTag mk = mark(m);
		String kind = mk.getStringOr("Kind", "");
		// Near only counts in the overworld, when the mission is set there, within 110 blocks
		// horizontally.
		boolean near = p.level() == level
				&& level.dimension().identifier().toString().equals(m.dim)
				&& Math.hypot(p.getX() - m.x, p.getZ() - m.z) < 110D;

		// ---- escape check (works even when the player is away) ----
		if (person(kind) && mk.getLongOr("Alarm", 0L) > 0L
				&& now > mk.getLongOr("PlaneAt", 0L) + GONE_AFTER && !near) {
			escaped(p, m);
			return;
		}
		if (!near)
			return;

		// ---- a weapon whose site has no project any more ----
		if (WEAPON.equals(kind) && ProjectHelper.progress(server, mk.getIntOr("SiteX", 0), mk.getIntOr("SiteZ", 0)) < 0) {
			if (m.extra.getIntOr("Stage", 0) == 1)
				won(p, m, null);	// it had been found before
			else
				beaten(p, m, "chat.shincolle:mark.gone", false);
			return;
		}

		// ---- locate the marked entity nearby ----
		LivingEntity t = find(level, m, mk);
		if (t == null) {
			// If the relevant chunks have no entities loaded, the target may simply be asleep, so
			// neither the missing clock nor the try count moves.
			if (!loaded(level, m, mk))
				return;								// chunk asleep - don't guess
			long since = mk.getLongOr("Missing", 0L);
			// A weapon, or a person spawned before, must stay missing for a
			// while before it is spawned again; a new person spawns at once.
			if (mk.contains("Id") || WEAPON.equals(kind)) {
				if (since == 0L) {
					mk.putLong("Missing", now);
					save(p, m, mk);
					return;
				}
				if (now - since < MISSING)
					return;
			}
			// A boarded person who can no longer be found has left on the transport.
			if (mk.getBooleanOr("Boarded", false)) {
				escaped(p, m);
				return;
			}
			// Read before make(), because make() always writes an Id.
			boolean again = mk.contains("Id");
			t = make(level, p, m, mk);
			mk.remove("Missing");
			if (t == null) {
				// The try count is saved before beaten() clears the mission.
				mk.putInt("Tries", mk.getIntOr("Tries", 0) + 1);
				save(p, m, mk);
				if (mk.getIntOr("Tries", 0) >= TRIES)
					beaten(p, m, "chat.shincolle:mark.notrace", true);
				return;
			}
			if (again)
				p.sendSystemMessage(Component.translatable("chat.shincolle:mark.back", t.getDisplayName())
						.withStyle(ChatFormatting.GRAY));
		} else if (mk.contains("Missing")) {
			// Only cleared here; the tag is saved further down in the same tick.
			mk.remove("Missing");
		}
		remember(t, mk);

		boolean sync = false;
		// First sighting: the mission goes live.
		if (m.extra.getIntOr("Stage", 0) != 1) {
			m.extra.putInt("Stage", 1);
			m.extra.putLong("Start", now);
			// Wake a dormant weapon
			if (t instanceof EntityBoss b && b.isDormant())
				b.emergency();
			p.sendSystemMessage(Component.translatable("chat.shincolle:mark.found", t.getDisplayName())
					.withStyle(ChatFormatting.RED));
			sync = true;
		}
		if (person(kind))
			sync |= alarm(p, m, mk, t, now);

		// The client is synced only when the shown entity id or health percentage changes.
		if (t.getId() != m.extra.getIntOr("MarkEnt", 0))
			sync = true;
		m.extra.putInt("MarkEnt", t.getId());
		// A health percentage from 1 to 100, for example 37.4 of 50 gives 75. Max health is
		// floored at 1 so the division never divides by zero.
		int hp = Math.max(1, Math.round(100F * t.getHealth() / Math.max(1F, t.getMaxHealth())));
		if (hp != m.extra.getIntOr("MarkHp", -1))
			sync = true;
		m.extra.putInt("MarkHp", hp);
		save(p, m, mk);
		Radar.tick(p, Radar.key(m.x, m.z), others(level, t, mk), now, t);
		if (sync)
			StoryHelper.sync(p);
	}

	private static void save(ServerPlayer p, StoryData.Mission m, CompoundTag mk) {
		m.extra.put("Mark", mk);
		StoryHelper.markDirty(p);
	}

	/** The marked entity if it currently exists in the world. */
	static LivingEntity find(ServerLevel level, StoryData.Mission m, CompoundTag mk) {
		String id = mk.getStringOr("Id", "");
		if (!id.isEmpty()) {
			// Id is only written from real UUIDs here; a malformed string would make fromString
			// throw.
			Entity e = level.getEntity(UUID.fromString(id));
			if (e instanceof LivingEntity le && le.isAlive())
				return le;
		}
		// A weapon can also be found by its site
		if (WEAPON.equals(mk.getStringOr("Kind", ""))) {
			EntityBoss b = ProjectHelper.weapon(level.getServer(), mk.getIntOr("SiteX", 0), mk.getIntOr("SiteZ", 0));
			if (b != null)
				return b;
		}
		return null;
	}

	private static boolean loaded(ServerLevel level, StoryData.Mission m, CompoundTag mk) {
		if (!level.areEntitiesLoaded(ChunkPos.pack(new BlockPos(m.x, m.y, m.z))))
			return false;
		if (mk.contains("At") && !level.areEntitiesLoaded(ChunkPos.pack(BlockPos.of(mk.getLongOr("At", 0L)))))
			return false;
		if (mk.contains("Home") && !level.areEntitiesLoaded(ChunkPos.pack(BlockPos.of(mk.getLongOr("Home", 0L)))))
			return false;
		// A weapon's site is wide; all chunks within 64 blocks of it must be loaded
		if (WEAPON.equals(mk.getStringOr("Kind", ""))) {
			int sx = mk.getIntOr("SiteX", m.x), sz = mk.getIntOr("SiteZ", m.z);
			// Arithmetic shift floors toward negative infinity, so negative coordinates map to the
			// right chunks. With sx = 100 this covers chunk columns 2 to 10, which is 9 columns,
			// and the same for z gives 81 chunks.
			for (int cx = (sx - 64) >> 4; cx <= (sx + 64) >> 4; cx++)
				for (int cz = (sz - 64) >> 4; cz <= (sz + 64) >> 4; cz++)
					if (!level.areEntitiesLoaded(ChunkPos.pack(new BlockPos(cx << 4, 0, cz << 4))))
						return false;
		}
		return true;
	}

	private static void remember(LivingEntity t, CompoundTag mk) {
		mk.putString("Id", t.getUUID().toString());
		mk.putLong("At", t.blockPosition().asLong());
		mk.putFloat("Hp", t.getHealth());
		if (t instanceof EntityBoss b && b.home() != null)
			mk.putLong("Home", b.home().asLong());
		// Riding the transport plane counts as boarded
		if (t.getVehicle() instanceof EntityTransportPlane)
			mk.putBoolean("Boarded", true);
	}

	/** Their living garrison for the radar, nearest first, at most 12. */
	private static List<LivingEntity> others(ServerLevel level, LivingEntity t, CompoundTag mk) {
		int side = mk.getIntOr("Side", 0);
		String tag = Battle.garrisonTag(side);
		// The garrison within 40 blocks across and 16 up or down, excluding surrendered soldiers.
		List<LivingEntity> out = level.getEntitiesOfClass(LivingEntity.class,
				t.getBoundingBox().inflate(40D, 16D, 40D),
				e -> e != t && e.isAlive() && e.entityTags().contains(tag)
						&& !(e instanceof EntitySoldierMob s && s.isSurrendered()));
		out.sort(Comparator.comparingDouble(e -> e.distanceToSqr(t)));
		// The first 12 are copied into a fresh list rather than keeping a view of the full one.
		return out.size() > 12 ? new ArrayList<>(out.subList(0, 12)) : out;
	}

	// ============================================================ SPAWNING

	/** Put the mark into the world; a person gets bodyguards on the first spawn. */
	private static LivingEntity make(ServerLevel level, ServerPlayer p, StoryData.Mission m, CompoundTag mk) {
		String kind = mk.getStringOr("Kind", "");
		BlockPos at = spot(level, m, mk);
		if (at == null)
			return null;
		boolean first = !mk.contains("Id");
		String before = mk.getStringOr("Id", "");
		LivingEntity t;
		if (WEAPON.equals(kind)) {
			// A missing type falls back to an id that is not a boss, so the instanceof check fails
			// and the spawn counts as failed.
			EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(
					mk.getStringOr("Type", "minecraft:pig")));
			if (!(type.create(level, EntitySpawnReason.EVENT) instanceof EntityBoss b))
				return null;
			BlockPos home = mk.contains("Home") ? BlockPos.of(mk.getLongOr("Home", 0L)) : at;
			b.setupInComplex(home, mk.getIntOr("SiteX", 0), mk.getIntOr("SiteZ", 0));
			b.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.getRandom().nextFloat() * 360F, 0F);
			// The id is recorded before adding, so the load hook keeps the entity
			mk.putString("Id", b.getUUID().toString());
			// On a failed add the previous id is put back, so find() keeps looking for the old
			// entity and the caller counts the attempt as a failed try.
			if (!level.addFreshEntity(b)) {
				if (before.isEmpty())
					mk.remove("Id");
				else
					mk.putString("Id", before);
				return null;
			}
			// A weapon already found or already hurt comes back awake
			if (m.extra.getIntOr("Stage", 0) == 1 || mk.contains("Hp"))
				b.emergency();
			// Restore the health it had before
			if (mk.contains("Hp"))
				b.setHealth(Math.max(1F, Math.min(b.getMaxHealth(), mk.getFloatOr("Hp", b.getMaxHealth()))));
			t = b;
		} else {
			EntitySoldierMob s = person(level, p, mk, at);
			if (s == null) {
				if (before.isEmpty())
					mk.remove("Id");
				else
					mk.putString("Id", before);
				return null;
			}
			t = s;
			// Guards come only with the first spawn: three for a nemesis, two otherwise.
			if (first)
				guards(level, mk, s, "nemesis".equals(kind) ? 3 : 2);
		}
		level.sendParticles(ParticleTypes.POOF, t.getX(), t.getY() + t.getBbHeight() * 0.5, t.getZ(), 12, 0.4D, 0.6D, 0.4D, 0.02D);
		return t;
	}

	private static EntitySoldierMob person(ServerLevel level, ServerPlayer p, CompoundTag mk, BlockPos at) {
		String kind = mk.getStringOr("Kind", "");
		int side = mk.getIntOr("Side", 0);
		long look = mk.getLongOr("Look", 0L);
		EntitySoldierMob s = SCIENTIST.equals(kind) ? new EntityScientist(level) : new EntitySoldierMob(level);
		s.setSpawnFaction(side);
		s.setLookWorldgen(look);
		s.addTag(Battle.garrisonTag(side));
		s.addTag(TAG);
		// A per-player tag on top of the shared mark tag.
		s.addTag(TAG + "_" + p.getUUID());
		if (s instanceof EntityScientist sc)
			sc.setLab(at.immutable());
		s.initAttrs("nemesis".equals(kind) ? 3 : 1);
		s.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.getRandom().nextFloat() * 360F, 0F);
		s.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
		s.setPersistenceRequired();
		if ("nemesis".equals(kind))
			s.becomeNemesis(mk.getIntOr("Level", 100));
		s.setCustomName(StoryHelper.text(mk.getStringOr("Name", "")).copy()
				.withStyle("nemesis".equals(kind) ? ChatFormatting.DARK_RED : ChatFormatting.RED));
		s.setCustomNameVisible(true);
		// Written before adding for the same reason as the weapon's id; on failure the caller puts
		// the earlier id back.
		mk.putString("Id", s.getUUID().toString());
		if (!level.addFreshEntity(s))
			return null;
		// Restore the health they had before
		if (mk.contains("Hp"))
			s.setHealth(Math.max(1F, Math.min(s.getMaxHealth(), mk.getFloatOr("Hp", s.getMaxHealth()))));
		return s;
	}

	/** Bodyguards of the target's side around the target. */
	private static void guards(ServerLevel level, CompoundTag mk, LivingEntity t, int n) {
		int side = mk.getIntOr("Side", 0);
		for (int i = 0; i < n; i++) {
			// If no ground is found, the guard stands on the target's own block.
			BlockPos g = Battle.ground(level, t.getX(), t.getZ(), t.getBlockY(), 2D, 5D, 12, null);
			if (g == null)
				g = t.blockPosition();
			EntitySoldierMob s = new EntitySoldierMob(level);
			s.setSpawnFaction(side);
			s.setLookWorldgen(SoldierLook.random(new Random(level.getRandom().nextLong()), side));
			s.addTag(Battle.garrisonTag(side));
			s.addTag(GUARD_TAG);
			s.initAttrs(1);
			s.snapTo(g.getX() + 0.5, g.getY(), g.getZ() + 0.5, level.getRandom().nextFloat() * 360F, 0F);
			s.finalizeSpawn(level, level.getCurrentDifficultyAt(g), EntitySpawnReason.EVENT, null);
			s.setPersistenceRequired();
			level.addFreshEntity(s);
		}
	}

	/** Where they turn up: a weapon's home, else their last seen spot, else near the mission target. */
	private static BlockPos spot(ServerLevel level, StoryData.Mission m, CompoundTag mk) {
		if (WEAPON.equals(mk.getStringOr("Kind", "")) && mk.contains("Home"))
			return BlockPos.of(mk.getLongOr("Home", 0L));
		if (mk.contains("At")) {
			BlockPos at = BlockPos.of(mk.getLongOr("At", 0L));
			// The last-seen spot is reused when it and the block above have no collision.
			// Otherwise the surface of that column is used.
			if (level.getBlockState(at).getCollisionShape(level, at).isEmpty()
					&& level.getBlockState(at.above()).getCollisionShape(level, at.above()).isEmpty())
				return at;
			int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.getX(), at.getZ());
			return new BlockPos(at.getX(), y, at.getZ());
		}
		// The ground search widens in steps, then falls back to a dry spot, then to the surface at
		// the target.
		BlockPos g = Battle.ground(level, m.x + 0.5, m.z + 0.5, m.y, 3D, 12D, 24, null);
		if (g == null)
			g = Battle.ground(level, m.x + 0.5, m.z + 0.5, m.y, 2D, 24D, 24, null);
		if (g == null)
			g = Battle.dry(level, m.x, m.z, 0, 32);
		if (g == null)
			g = new BlockPos(m.x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, m.x, m.z), m.z);
		return g;
	}

	// ============================================================ ALARM + ESCAPE

	/** Raise the alarm and run the escape clock. Returns true if anything changed. */
	private static boolean alarm(ServerPlayer p, StoryData.Mission m, CompoundTag mk, LivingEntity t, long now) {
		boolean changed = false;
		// Raise the alarm on sight, being engaged, guards being engaged, or running too long.
		if (mk.getLongOr("Alarm", 0L) <= 0L) {
			// The 36-block alarm range is compared squared, 1296.
			boolean seen = t.distanceToSqr(p) < ALARM_NEAR * ALARM_NEAR && t.hasLineOfSight(p);
			boolean hurt = t.getLastHurtByMob() != null
					&& Battle.admiralOf(p.level().getServer(), t.getLastHurtByMob()) == p;
			// Without a Start value the difference is 0, so no timeout applies.
			boolean tooLong = now - m.extra.getLongOr("Start", now) > ALARM_AFTER;
			// guardsHurt runs last because it scans entities.
			if (!seen && !hurt && !tooLong && !guardsHurt(p, t))
				return false;
			mk.putLong("Alarm", now);
			// The transport is due 2400 ticks after the alarm; the message shows 2400 / 20 = 120
			// seconds.
			mk.putLong("PlaneAt", now + EXTRACT);
			MachineSounds.alarm(p);
			p.level().playSound(null, t.getX(), t.getY(), t.getZ(),
					SoundEvents.BELL_BLOCK, SoundSource.HOSTILE, 2F, 0.6F);
			p.sendSystemMessage(Component.translatable("chat.shincolle:mark.alarm", t.getDisplayName(), EXTRACT / 20)
					.withStyle(ChatFormatting.RED));
			Notice.send(p, Component.translatable("chat.shincolle:mark.alarm.title"),
					Component.translatable("chat.shincolle:mark.alarm.line", t.getDisplayName()),
					t, 0xFF4040);
			changed = true;
		}
		// Escape transport: called PLANE_FLIGHT ticks before the arrival time,
		// and called again if none is out after 800 ticks.
		long planeAt = mk.getLongOr("PlaneAt", 0L);
		// The transport is called from planeAt minus 70 ticks, that is 2330 ticks after the alarm,
		// and no longer once the person is aboard.
		if (now >= planeAt - PLANE_FLIGHT && !mk.getBooleanOr("Boarded", false)) {
			boolean out = false;
			for (EntityTransportPlane pl : p.level().getEntitiesOfClass(EntityTransportPlane.class,
					t.getBoundingBox().inflate(160D), x -> t.getUUID().equals(x.fugitive())))
				out = true;
			// Called when no plane for this person is within 160 blocks, and either none was ever
			// called or the last call was over 800 ticks ago. The Plane flag is only set if
			// extraction returned a transport.
			if (!out && (!mk.getBooleanOr("Plane", false) || now - mk.getLongOr("PlaneCalled", 0L) > 800L)
					&& Transport.extraction(p.level().getServer().overworld(), mk.getIntOr("Side", 0), t) != null) {
				mk.putBoolean("Plane", true);
				mk.putLong("PlaneCalled", now);
				p.sendSystemMessage(Component.translatable("chat.shincolle:mark.plane", t.getDisplayName())
						.withStyle(ChatFormatting.RED));
			}
		}
		// Whole seconds left, rounded down and never below 0; for example 250 ticks give 12.
		int secs = (int) Math.max(0L, (planeAt - now) / 20L);
		if (secs != m.extra.getIntOr("MarkTimer", -1))
			changed = true;
		m.extra.putInt("MarkTimer", secs);
		return changed;
	}

	private static boolean guardsHurt(ServerPlayer p, LivingEntity t) {
		for (LivingEntity g : p.level().getEntitiesOfClass(LivingEntity.class, t.getBoundingBox().inflate(16D),
				e -> e.entityTags().contains(GUARD_TAG)))
			if (g.getLastHurtByMob() != null
					&& Battle.admiralOf(p.level().getServer(), g.getLastHurtByMob()) == p)
				return true;
		return false;
	}

	/** The marked fugitive was flown out: their missions fail. */
	public static void extracted(MinecraftServer server, Entity fugitive) {
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			StoryData.Mission m = StoryHelper.story(p).mission;
			if (has(m) && isIt(m, fugitive))
				escaped(p, m);
		}
	}

	// ============================================================ OUTCOMES

	/** Marked thing destroyed. */
	private static void won(ServerPlayer p, StoryData.Mission m, Entity e) {
		String kind = kind(m);
		Component who = e != null ? e.getDisplayName() : name(m);
		// Weapons get no notice.
		if (!WEAPON.equals(kind))
			Notice.send(p, Component.translatable("chat.shincolle:mark.done.title"),
					Component.translatable(NEMESIS.equals(kind) ? "chat.shincolle:mark.done.nemesis"
							: "chat.shincolle:mark.done.line", who),
					null, 0xFFD24A);
		if (NEMESIS.equals(kind)) {
			// The nemesis is settled
			StoryData.Story s = StoryHelper.story(p);
			s.nemesis = new CompoundTag();
			s.nemesisAt = 0L;
			give(p, new ItemStack(Items.NETHER_STAR));
			give(p, new ItemStack(ModItems.ResoniteCrystal, 12));
		}
		// Guards within 48 blocks of the last-seen spot lose their guard tag.
		guardsAway(p, m);
		if (person(kind))
			Settlement.met(p, "informant", m.faction, who, 100);
		StoryHelper.completeBattle(p);
		Invasion.onVictory(p, m);
	}

	/**
	 * The mark is gone without the player's win: the mission is cleared and a
	 * new order is given by radio.
	 */
	private static void beaten(ServerPlayer p, StoryData.Mission m, String key, boolean notrace) {
		StoryData.Story s = StoryHelper.story(p);
		int faction = m.faction;
		p.sendSystemMessage(Component.translatable(key, name(m)).withStyle(ChatFormatting.GRAY));
		if (NEMESIS.equals(kind(m))) {
			// A nemesis that died elsewhere is settled; one that left no trace stays.
			if (!notrace) {
				s.nemesis = new CompoundTag();
				s.nemesisAt = 0L;
			} else {
				s.nemesis.putBoolean("Out", false);
				s.nemesisAt = p.level().getServer().overworld().getGameTime() + NEMESIS_AFTER;
			}
		}
		takeAway(p, m);
		// takeAway() runs first because it still reads the mission's mark.
		s.mission = new StoryData.Mission();
		StoryHelper.markDirty(p);
		StoryHelper.sync(p);
		StoryHelper.orderByRadio(p, faction);
	}

	/**
	 * Mission failed - they got out. The mission is cleared and the mark
	 * returns later as a NEMESIS.
	 */
	static void escaped(ServerPlayer p, StoryData.Mission m) {
		StoryData.Story s = StoryHelper.story(p);
		int faction = m.faction;
		p.sendSystemMessage(Component.translatable("chat.shincolle:story.failed", StoryHelper.title(m))
				.withStyle(ChatFormatting.RED));
		// Runs before the mission is replaced because it reads the mark.
		comesBack(p, m);
		s.mission = new StoryData.Mission();
		StoryHelper.markDirty(p);
		StoryHelper.sync(p);
		StoryHelper.orderByRadio(p, faction);
	}

	/** Turn the escaped mark into the player's nemesis, due after NEMESIS_AFTER ticks. */
	private static void comesBack(ServerPlayer p, StoryData.Mission m) {
		StoryData.Story s = StoryHelper.story(p);
		CompoundTag mk = mark(m);
		int faction = m.faction;
		Notice.send(p, Component.translatable("chat.shincolle:mark.escaped.title"),
				Component.translatable("chat.shincolle:mark.escaped.line", name(m)),
				null, 0xFF4040);
		CompoundTag n = new CompoundTag();
		n.putString("Kind", NEMESIS);
		n.putString("Was", mk.getStringOr("Kind", TRAITOR));
		n.putLong("Look", mk.getLongOr("Look", 0L));
		n.putInt("Side", mk.getIntOr("Side", 1 - faction));
		n.putString("Name", StoryHelper.json(title(NEMESIS, mk.getLongOr("Look", 0L))));
		// The earlier title is kept next to the new nemesis name.
		n.putString("Before", mk.getStringOr("Name", ""));
		n.putInt("Faction", faction);
		s.nemesis = n;
		s.nemesisAt = p.level().getServer().overworld().getGameTime() + NEMESIS_AFTER;
		StoryHelper.markDirty(p);
		takeAway(p, m);
	}

	/**
	 * The mission was dropped. An alarmed person becomes a nemesis; a nemesis
	 * goes back to waiting.
	 */
	static void lost(ServerPlayer p, StoryData.Mission m) {
		String kind = kind(m);
		// An unalarmed person just vanishes without becoming a nemesis.
		if (person(kind) && mark(m).getLongOr("Alarm", 0L) > 0L) {
			comesBack(p, m);
			return;
		}
		// A nemesis returns after half the usual wait
		if (NEMESIS.equals(kind)) {
			StoryData.Story s = StoryHelper.story(p);
			// Clearing Out lets rise() pick the nemesis up again after 6000 ticks.
			s.nemesis.putBoolean("Out", false);
			s.nemesisAt = p.level().getServer().overworld().getGameTime() + NEMESIS_AFTER / 2;
			StoryHelper.markDirty(p);
		}
		takeAway(p, m);
	}

	/** Remove the live entity with the mission (weapons stay). */
	private static void takeAway(ServerPlayer p, StoryData.Mission m) {
		if (WEAPON.equals(kind(m)))
			return;
		LivingEntity t = find(p.level().getServer().overworld(), m, mark(m));
		if (t == null)
			return;
		if (t.getVehicle() != null)
			t.stopRiding();
		((ServerLevel) t.level()).sendParticles(ParticleTypes.POOF, t.getX(), t.getY() + 0.8, t.getZ(), 16, 0.4D, 0.6D, 0.4D, 0.02D);
		t.discard();
	}

	private static void guardsAway(ServerPlayer p, StoryData.Mission m) {
		BlockPos at = BlockPos.of(mark(m).getLongOr("At", BlockPos.containing(m.x, m.y, m.z).asLong()));
		for (LivingEntity g : p.level().getServer().overworld().getEntitiesOfClass(
				LivingEntity.class, new AABB(at).inflate(48D), e -> e.entityTags().contains(GUARD_TAG)))
			g.removeTag(GUARD_TAG);
	}

	private static void give(ServerPlayer p, ItemStack st) {
		if (!p.getInventory().add(st))
			LegacyEntities.drop(p, st);
	}

	// ============================================================ NEMESIS

	/** If a nemesis is waiting and their time is up, send them after the player. */
	static void rise(ServerPlayer p, long now) {
		StoryData.Story s = StoryHelper.story(p);
		if (s.nemesis.isEmpty() || s.nemesis.getBooleanOr("Out", false) || now < s.nemesisAt)
			return;
		int faction = s.nemesis.getIntOr("Faction", FactionHelper.faction(p));
		// The nemesis only rises while the player still serves the faction it was made for.
		if (faction == FactionHelper.NONE || FactionHelper.faction(p) != faction)
			return;
		// Without campaign command, wait until the player has no active mission.
		if (!Campaign.commands(p) && s.mission.active())
			return;
		// Out is set before the asynchronous site lookup so later ticks do not start it again.
		s.nemesis.putBoolean("Out", true);
		StoryHelper.markDirty(p);
		BlockPos from = p.level() == p.level().getServer().overworld() ? p.blockPosition()
				: LegacyWorld.spawnPos(p.level().getServer().overworld());
		int side = s.nemesis.getIntOr("Side", 1 - faction);
		StoryHelper.whenKnown(p.level().getServer(), from, side, 6000D, reach -> {
			// The player may have left before the lookup finished.
			if (p.isRemoved()) {
				StoryHelper.story(p).nemesis.putBoolean("Out", false);
				StoryHelper.markDirty(p);
				return;
			}
			StoryData.Mission m = hunt(p, from, Math.max(2500, reach));
			// The story is read again because it may have changed while the lookup ran.
			StoryData.Story stn = StoryHelper.story(p);
			if (m == null) {			// no site found - try again later
				stn.nemesis.putBoolean("Out", false);
				stn.nemesisAt = p.level().getServer().overworld().getGameTime() + NEMESIS_AFTER;
				StoryHelper.markDirty(p);
				return;
			}
			Notice.send(p, Component.translatable("chat.shincolle:mark.rise.title", name(m)),
					Component.translatable(Campaign.commands(p) ? "chat.shincolle:mark.rise.table"
							: "chat.shincolle:mark.rise.line"),
					null, 0xB040FF);
			p.sendSystemMessage(Component.translatable("chat.shincolle:mark.rise.title", name(m))
					.withStyle(ChatFormatting.DARK_PURPLE));
			// Pinned to the campaign, assigned if idle, otherwise put back to wait.
			if (Campaign.commands(p))
				Campaign.pin(p, 13, m);
			else if (!stn.mission.active())
				StoryHelper.assign(p, m);
			else {
				stn.nemesis.putBoolean("Out", false);
				StoryHelper.markDirty(p);
			}
		});
	}

	/**
	 * Build the hunt mission against the player's nemesis at an enemy site
	 * (a citadel or city first, else an outpost, lab or camp).
	 */
	static StoryData.Mission hunt(ServerPlayer p, BlockPos from, double max) {
		StoryData.Story s = StoryHelper.story(p);
		CompoundTag n = s.nemesis;
		if (n.isEmpty())
			return null;
		int faction = n.getIntOr("Faction", FactionHelper.faction(p));
		int side = n.getIntOr("Side", 1 - faction);
		ServerLevel ow = p.level().getServer().overworld();
		SiteIndex.Site site = StoryHelper.site(ow, from, side, 100D, max, k -> "citadel".equals(k) || "city".equals(k));
		if (site == null)
			site = StoryHelper.site(ow, from, side, 100D, max, k -> "outpost".equals(k) || "lab".equals(k) || "camp".equals(k));
		if (site == null)
			return null;
		StoryData.Mission m = new StoryData.Mission();
		m.type = 3;
		m.faction = faction;
		StoryHelper.aim(m, site);
		m.giver = StoryHelper.json(Component.translatable("story.shincolle.giver.hq." + faction));
		m.emeralds = 48;
		m.merit = 120;
		m.exp = 400;
		m.trust = 15;
		m.high = true;
		// Tier is at least 3.
		m.extra.putInt("Tier", Math.max(3, StoryHelper.tier(p)));
		m.extra.putString("Kind", StoryHelper.kindOf(site));
		m.extra.putBoolean("Hunt", true);
		// A copy, so changes during the hunt do not touch the stored nemesis. Out is dropped and
		// the level is fixed at 100.
		CompoundTag mk = n.copy();
		mk.remove("Out");
		mk.putInt("Level", 100);
		m.extra.put("Mark", mk);
		return m;
	}

	/**
	 * Fill the waypoint: the live entity and its health once found, and the
	 * escape timer once alarmed.
	 */
	static void waypoint(StoryData.Mission m, CompoundTag t) {
		t.remove("Left");
		t.putInt("Icon", 9);
		// The entity and its health are shown only after the first sighting.
		if (m.extra.getIntOr("MarkEnt", 0) > 0 && m.extra.getIntOr("Stage", 0) == 1) {
			t.putInt("Npc", m.extra.getIntOr("MarkEnt", 0));
			t.putInt("Prog", Math.max(0, Math.min(100, m.extra.getIntOr("MarkHp", 100))));
		}
		// The escape countdown rides on the marker itself
		if (mark(m).getLongOr("Alarm", 0L) > 0L)
			t.putInt("Timer", m.extra.getIntOr("MarkTimer", 0));
	}

}
