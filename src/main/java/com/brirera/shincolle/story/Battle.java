package com.brirera.shincolle.story;

import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.IShipOwner;
import com.brirera.shincolle.entity.boss.EntityBoss;
import com.brirera.shincolle.entity.soldier.EntityCampLeader;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.entity.soldier.SoldierLook;
import com.brirera.shincolle.entity.soldier.SoldierNames;
import com.brirera.shincolle.utility.CommanderHelper;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.OriginalsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Unit;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fights at story mission sites: attacks on a site's garrison, defenses
 * against a raiding party, and patrol defenses where monsters and enemy
 * soldiers come in waves until enough of them have fallen.
 */
public final class Battle
{

	/**
	 * These are values of the Stage entry; a missing Stage reads as TRAVEL.
	 */
	public static final int TRAVEL = 0;
	public static final int FIGHT = 1;
	/** the player must be within this many blocks of the site for the fight to run */
	public static final int NEAR = 110;
	/** an enemy further than this from its spot is pulled back */
	public static final int LEASH = 32;
	/** how long (ticks) an enemy must be out of the fight to count as idle */
	public static final int IDLE = 300;
	public static final String SQUAD_TAG = "sc_squad";
	public static final String SQUAD_LEADER_TAG = "sc_squadlead";
	/** the squad's size as a part of the enemy count */
	public static final float SQUAD_PART = 0.6F;
	/**
	 * Commander levels granted for defeating a type 3 site.
	 */
	public static final int ZONE_LEVELS = 9;
	/**
	 * Marks patrol enemies: their deaths count toward a patrol defense, and they never count as
	 * defenders.
	 */
	public static final String PATROL_TAG = "sc_patrol";
	/** at most this many patrol enemies arrive per tick of the defense */
	public static final int COME_EVERY_SECOND = 2;
	public static final int COUNT_EVERY_SECOND = 2;
	/**
	 * Results of consequence(), handed to StoryHelper.fallen.
	 */
	public static final int REPORT_ONLY = 0;
	public static final int REVENGE = 1;
	public static final int REPORT_THEN_REVENGE = 2;

	private Battle()
	{
	}

	/**
	 * Summon a small squad of the faction's own soldiers: about 60% of the
	 * enemy count, around the player. The first one is the squad leader.
	 * The squad's level is the enemy level at the given spot.
	 */
	public static List<EntitySoldierMob> squad(ServerPlayer p, int enemies, BlockPos near,
		int faction)
	{
		return squad(p, enemies, near, faction, com.brirera.shincolle.utility.EnemyLevel.at(
			p.level(), near.getX(), near.getZ()));
	}

	/** summon the squad at the given level */
	public static List<EntitySoldierMob> squad(ServerPlayer p, int enemies, BlockPos near,
		int faction, int lv)
	{
		ServerLevel level = p.level();
		// There is at least one soldier; otherwise 60% of the enemies, rounded down: 7 enemies
		// give floor(4.2) = 4, and a single enemy gives 1.
		int n = Math.max(1, (int)Math.floor(enemies * SQUAD_PART));
		List<EntitySoldierMob> out = new ArrayList<>();
		for (int i = 0; i < n; i++)
		{
			// The spot is 3 to 8 blocks around the player, with 16 tries; when none fits, the
			// soldier appears at the player's own block.
			BlockPos at = ground(level, p.getX(), p.getZ(),
				p.getBlockY(), 3, 8, 16, null);
			if (at == null)
				at = p.blockPosition();
			EntitySoldierMob s = new EntitySoldierMob(level);
			s.setSpawnFaction(faction);
			// Each soldier's look comes from a fresh Random seeded from the level's random, and
			// the leader's name is derived from that same look.
			long look = SoldierLook.random(new java.util.Random(
				level.getRandom().nextLong()), faction);
			s.setLookWorldgen(look);
			s.addTag(garrisonTag(faction));
			s.addTag(SQUAD_TAG);
			if (i == 0)
			{
				s.initAttrs(1);
				// the leader carries a visible name
				s.addTag(SQUAD_LEADER_TAG);
				s.setCustomName(Component.translatable(
					"entity.shincolle:squad.leader", SoldierNames.get(look))
					.withStyle(net.minecraft.ChatFormatting.AQUA));
				s.setCustomNameVisible(true);
			}
			s.snapTo(at.getX() + 0.5D, at.getY(), at.getZ() + 0.5D,
				p.getYRot(), 0.0F);
			s.finalizeSpawn(level, level.getCurrentDifficultyAt(at),
				EntitySpawnReason.EVENT, null);
			// Persistence keeps the soldier from despawning while the player is away from it.
			s.setPersistenceRequired();
			if (level.addFreshEntity(s))
			{
				// The level is forced only on soldiers the level accepted. A refused spawn is left
				// out of the returned list, so it can be shorter than n or empty.
				s.forceLevel(lv);
				// keep the level it was sent with
				s.addTag("sc_fixedlevel");
				OriginalsHelper.lightBeam(level, s.getX(), s.getY(), s.getZ(), true);
				out.add(s);
			}
		}
		return out;
	}

	/** send every squad soldier around this player home */
	public static void squadHome(ServerPlayer p)
	{
		ServerLevel level = p.level();
		// Only squad soldiers within 200 blocks sideways and 64 up or down of the player are sent
		// home.
		for (Entity e : level.getEntities((Entity)null,
			p.getBoundingBox().inflate(200, 64, 200),
			x -> x.entityTags().contains(SQUAD_TAG)))
		{
			OriginalsHelper.lightBeam(level, e.getX(), e.getY(), e.getZ(), false);
			e.discard();
		}
	}

	/** point every squad soldier without a live target at the nearest remaining enemy */
	private static void squadFight(ServerLevel level, ServerPlayer p,
		List<LivingEntity> left)
	{
		if (left.isEmpty())
			return;
		for (EntitySoldierMob s : level.getEntitiesOfClass(EntitySoldierMob.class,
			p.getBoundingBox().inflate(160, 64, 160),
			e -> e.isAlive() && e.entityTags().contains(SQUAD_TAG)))
		{
			// A soldier that already has a live target keeps it; only idle ones are reassigned.
			if (s.getTarget() != null && s.getTarget().isAlive())
				continue;
			LivingEntity best = null;
			double bd = Double.MAX_VALUE;
			for (LivingEntity e : left)
			{
				double d = e.distanceToSqr(s);
				if (d < bd)
				{
					bd = d;
					best = e;
				}
			}
			if (best == null)
				continue;
			s.setTarget(best);
			s.setEntityTarget(best);
			// 576 is 24 squared: a soldier more than 24 blocks from its new target is also given a
			// path toward it.
			if (bd > 576)
				s.getNavigation().moveTo(best.getX(), best.getY(),
					best.getZ(), 1D);
		}
	}

	/**
	 * Whether some non-spectator player can see this entity: within 16 blocks,
	 * or within 56 blocks and in line of sight.
	 */
	public static boolean seen(LivingEntity e)
	{
		for (Player pl : e.level().players())
		{
			// 56F * 56F is 3136; spectators and players beyond 56 blocks never count as seeing.
			if (pl.isSpectator() || pl.distanceToSqr(e) > 56F * 56F)
				continue;
			// Within 16 blocks, a player counts as seeing the entity even without line of sight.
			if (pl.distanceToSqr(e) < 16F * 16F || pl.hasLineOfSight(e))
				return true;
		}
		return false;
	}

	/** start an entity moving toward a spot with the navigator fitting its kind */
	public static void walk(LivingEntity e, double x, double y, double z)
	{
		if (e instanceof com.brirera.shincolle.entity.BasicEntityShipHostile h)
			h.getNavigation().moveTo(x, y, z, 1D);
		else if (e instanceof com.brirera.shincolle.entity.PlayableShipEntity s)
			s.getNavigation().moveTo(x, y, z, 1D);
		else if (e instanceof net.minecraft.world.entity.Mob mob)
			mob.getNavigation().moveTo(x, y, z, 1D);
	}

	public static void init()
	{
		// count fallen patrol enemies and defenders killed by the patrol
		ServerLivingEntityEvents.AFTER_DEATH.register((e, src) ->
		{
			if (e.level().isClientSide() || e.level().getServer() == null)
				return;
			// A death from damage with no attacking entity is still credited, through
			// getKillCredit, to the last attacker the victim remembers.
			Entity by = src.getEntity() != null ? src.getEntity() : e.getKillCredit();
			if (e.entityTags().contains(Battle.PATROL_TAG))
			{
				// Only the player answerable for the kill gets credit, and only when this entity
				// is listed in that player's running mission.
				ServerPlayer p = admiralOf(e.level().getServer(), by);
				if (p == null)
					return;
				StoryData.Mission m = StoryHelper.story(p).mission;
				if (!fighting(m) || !registered(m, e.getUUID()))
					return;
				// A patrol kill only goes to Pending here. protect moves it into Prog at most two
				// per tick, so a burst of kills shows up gradually.
				m.extra.putInt("Pending", m.extra.getIntOr("Pending", 0) + 1);
				StoryHelper.markDirty(p);
				// Returning here keeps a dead patrol enemy from also being checked as a defender.
				return;
			}
			// a defender fell: count it if the blow traces back to a patrol enemy
			Entity attacker = attackerOf(by);
			if (attacker == null || !attacker.entityTags().contains(Battle.PATROL_TAG))
				return;
			// Every online player whose patrol defense is running and who has this entity as a
			// defender gets the loss counted, so one death can count in several missions.
			for (ServerPlayer p : e.level().getServer().getPlayerList().getPlayers())
			{
				StoryData.Mission m = StoryHelper.story(p).mission;
				if (!fighting(m) || !defender(e, m))
					continue;
				// Losses to soldiers and to monsters are kept apart because consequence() compares
				// them once the site falls.
				String k = attacker instanceof EntitySoldierMob ? "FellS" : "FellM";
				m.extra.putInt(k, m.extra.getIntOr(k, 0) + 1);
				StoryHelper.markDirty(p);
			}
		});
	}

	/** a patrol defense that is under way */
	private static boolean fighting(StoryData.Mission m)
	{
		// Need is written by protect on its first tick, so a type 8 mission counts as fighting
		// only after that, and only while Stage is FIGHT.
		return m.active() && m.type == 8
			&& m.extra.getIntOr("Stage", 0) == FIGHT
			&& m.extra.contains("Need");
	}

	/** follow projectiles and ship parts back to whoever fired them, at most three steps */
	private static Entity attackerOf(Entity k)
	{
		// The walk stops early when an entity has no owner or owns itself; after three steps it
		// returns whatever it reached.
		for (int i = 0; i < 3 && k != null; i++)
		{
			Entity next = k instanceof Projectile pr ? pr.getOwner()
				: k instanceof IShipOwner so ? so.getHostEntity() : null;
			if (next == null || next == k)
				return k;
			k = next;
		}
		return k;
	}

	/** radius around a site of the given kind that belongs to it */
	public static int reach(String kind)
	{
		// A null kind is read as an unknown one and gets the default of 32.
		return switch (kind == null ? "" : kind)
		{
		case "city" -> 80;
		case "citadel" -> 64;
		case "outpost", "lab" -> 36;
		case "warship", "sky", "weapons" -> 40;
		default -> 32;
		};
	}

	/** belongs to the place: a garrison soldier or a villager of its faction
	 * within reach of the site, and not one out on patrol */
	private static boolean defender(Entity e, StoryData.Mission m)
	{
		if (!(e instanceof LivingEntity) || e.entityTags().contains(PATROL_TAG))
			return false;
		// builders, miners, base workers and pilots are not defenders
		if (e instanceof com.brirera.shincolle.entity.soldier.EntityArchitect
			|| e.entityTags().contains("sc_miner")
			|| Settlement.ofBase(e) != null
			|| e.entityTags().contains("sc_pilot"))
			return false;
		int r = reach(m.extra.getStringOr("Kind", ""));
		// Only the horizontal distance is checked here; defenders() limits the height with its
		// box.
		double dx = e.getX() - m.x, dz = e.getZ() - m.z;
		if (dx * dx + dz * dz > (double)r * r)
			return false;
		// Garrison soldiers count by the mission's own faction tag; anything else counts only as a
		// faction villager of that faction.
		if (e.entityTags().contains(garrisonTag(m.faction)))
			// a surrendered soldier no longer defends
			return !(e instanceof com.brirera.shincolle.entity.soldier.EntitySoldierMob s)
				|| !s.isSurrendered();
		return e instanceof com.brirera.shincolle.entity.npc.EntityFactionVillager v
			&& v.getFaction() == m.faction;
	}

	static java.util.List<LivingEntity> defenders(ServerLevel level, StoryData.Mission m)
	{
		int r = reach(m.extra.getStringOr("Kind", ""));
		// The box runs from 24 blocks below to 40 above the site and reach blocks to each side;
		// defender() then cuts it to a circle.
		net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
			m.x - r, m.y - 24, m.z - r, m.x + r, m.y + 40, m.z + r);
		return level.getEntitiesOfClass(LivingEntity.class, box,
			e -> e.isAlive() && defender(e, m));
	}

	/** The player answerable for a kill: the killer itself, or the owner of an
	 * owned entity, following ship parts and projectiles at most four steps. */
	static ServerPlayer admiralOf(MinecraftServer server, Entity k)
	{
		// Owned entities are resolved before ship parts and projectiles, so an owned killer
		// credits its owner. An owner who is offline yields null.
		for (int i = 0; i < 4 && k != null; i++)
		{
			if (k instanceof ServerPlayer sp)
				return sp;
			if (k instanceof OwnableEntity o && LegacyEntities.ownerUUID(o) != null)
				return server.getPlayerList().getPlayer(LegacyEntities.ownerUUID(o));
			Entity next = k instanceof IShipOwner so ? so.getHostEntity()
				: k instanceof Projectile pr ? pr.getOwner() : null;
			if (next == k)
				break;
			k = next;
		}
		return null;
	}

	/** whether this entity is one of the mission's listed enemies */
	private static boolean registered(StoryData.Mission m, UUID id)
	{
		var ids = m.extra.getListOrEmpty("Ids");
		String s = id.toString();
		for (int i = 0; i < ids.size(); i++)
			if (ids.getStringOr(i, "").equals(s))
				return true;
		return false;
	}

	/** kills a patrol defense needs at the given tier */
	public static int need(int tier)
	{
		// Tier is clamped to 0..4: tiers 0 and 1 need 10 kills, 2 needs 12, 3 needs 13 and 4 needs
		// 14.
		int t = Math.max(0, Math.min(4, tier));
		return t < 2 ? 10 : 10 + t;
	}

	/** how many patrol enemies may be on the field at once at the given tier */
	public static int cap(int tier)
	{
		// Tiers 0 to 4 give 4, 4, 5, 5 and 6. protect adds one more for every 15 seconds of
		// fighting, up to six.
		return 4 + Math.max(0, Math.min(4, tier)) / 2;
	}

	/** tag of the soldiers garrisoned for a faction */
	public static String garrisonTag(int faction)
	{
		return "sc_garrison_" + faction;
	}

	public static void tick(ServerPlayer p, StoryData.Mission m, long now)
	{
		// Nothing runs unless the player is in the mission's dimension and within NEAR blocks of
		// the site horizontally.
		if (!p.level().dimension().identifier().toString().equals(m.dim))
			return;
		ServerLevel level = p.level();
		double dx = p.getX() - m.x, dz = p.getZ() - m.z;
		boolean near = dx * dx + dz * dz < (double)NEAR * NEAR;
		if (!near)
			return;

		// A type 8 mission goes to protect while travelling or once Need exists; other missions
		// use the garrison or raid fight below.
		if (m.type == 8
			&& (m.extra.contains("Need") || m.extra.getIntOr("Stage", 0) == TRAVEL))
		{
			protect(p, m, level, now);
			return;
		}

		int stage = m.extra.getIntOr("Stage", 0);
		if (stage == TRAVEL)
		{
			if (m.type == 3
				&& SiteState.get(level.getServer()).wreckWaits(m.x, m.z))
				Invasion.arrive(level, m.x, m.z);

			// raid() gives nothing until the player is within 50 blocks, so the stage stays TRAVEL
			// until then.
			List<Entity> fighters = m.type == 3
				? garrison(level, m) : raid(level, p, m);
			if (fighters.isEmpty())
			{
				// A type 3 site with no garrison left is won outright once the player is within 40
				// blocks.
				if (m.type == 3 && dx * dx + dz * dz < 40 * 40)
					finish(p, m, level);
				return;
			}
			// Ids and Spots are parallel lists: entry i of Spots is where entry i of Ids stood.
			// spotOf pairs them by index, so both must always be appended or rebuilt together.
			ListTag ids = new ListTag();
			ListTag spots = new ListTag(); // where each one stood, to pull it back to
			for (Entity e : fighters)
			{
				ids.add(StringTag.valueOf(e.getUUID().toString()));
				spots.add(LongTag.valueOf(e.blockPosition().asLong()));
				// wake a dormant boss so it joins the fight
				if (e instanceof com.brirera.shincolle.entity.boss.EntityBoss h
					&& h.isDormant())
					h.emergency();
			}
			m.extra.put("Ids", ids);
			m.extra.put("Spots", spots);
			m.extra.putInt("Stage", FIGHT);
			m.extra.putLong("Start", now);
			m.extra.putInt("Total", fighters.size());
			m.extra.putInt("Left", fighters.size());
			StoryHelper.markDirty(p);
			if (m.type == 3)
			{
				if (!m.extra.getBooleanOr("Retake", false))
					War.attacked(p, m);
				if (m.extra.getBooleanOr("Joint", false))
					Unrest.allies(p, m, level);
				else if (!m.extra.getBooleanOr("Retake", false))
				{
					// the squad comes at the highest level among the enemy ships
					int lv = 0;
					for (Entity fe : fighters)
						if (fe instanceof com.brirera.shincolle.entity.BasicEntityShipHostile hh)
							lv = Math.max(lv, hh.worldLevel());
					// without enemy ships the squad comes at the site's enemy level
					if (lv == 0)
						lv = com.brirera.shincolle.utility.EnemyLevel.at(level, m.x, m.z);
					List<EntitySoldierMob> sq = squad(p, fighters.size(),
						new BlockPos(m.x, m.y, m.z), m.faction, lv);
					if (!sq.isEmpty())
					{
						// the leader offers to send the squad in
						EntitySoldierMob lead = sq.get(0);
						m.extra.putBoolean("Squad", true);
						Talk.open(p, lead, lead.getDisplayName(), List.of(
							Component.translatable("talk.shincolle:squad.hello",
								sq.size(), fighters.size())),
							List.of(Talk.choice("go", "talk.shincolle:squad.go")),
							(pl, id) -> squadGo(pl));
					}
				}
				if (m.extra.getBooleanOr("Avenge", false))
					Avenge.begins(p, m, level);
			}
			String say = m.type == 3 ? "chat.shincolle:battle.attack"
				: m.type == 4 ? "chat.shincolle:battle.defend" : "chat.shincolle:patrol.arrive";
			p.sendSystemMessage(Component.translatable(say, fighters.size()).withStyle(ChatFormatting.RED));
			StoryHelper.sync(p);
			return;
		}

		// fight: only while the entities at every spot are loaded
		if (!loaded(level, m))
			return;
		List<LivingEntity> left = alive(level, m);
		Radar.tick(p, Radar.key(m.x, m.z), left, now);
		if (m.extra.getBooleanOr("Squad", false) && m.extra.getBooleanOr("SquadGo", false))
			squadFight(level, p, left);
		for (LivingEntity e : left)
		{
			Radar.unglow(e);
			if (!homeless(e))
				continue;
			BlockPos spot = spotOf(m, e);
			double ex = e.getX() - spot.getX(), ez = e.getZ() - spot.getZ();
			// 32 equals LEASH: beyond it the entity has drifted from its stored spot.
			boolean far = ex * ex + ez * ez > 32D * 32D;
			// strays are brought back to the site only when few enemies remain
			boolean last = m.type == 4
				|| left.size() <= Math.max(2, m.extra.getIntOr("Total", 0) / 4);
			// With Total 12 this starts at 3 left, and with Total 5 at 2; type 4 always qualifies.
			// If bringing the entity back fails, the usual pull below still applies.
			if (last && lost(level, e, m) && idle(e, p, now)
				&& bringToPlace(level, e, m, now))
				continue;
			// A far entity that is still fighting is left alone.
			if (far && engaged(e, p))
				continue;
			// only drifted or stuck ones are pulled back to their spot
			if (!far && !stuck(e))
				continue;
			// stuck() is reached only for entities near their spot, so its wall counter advances
			// only for them. Each entity is pulled at most once per PULL_EVERY ticks, and the
			// default of -10000 lets the first pull through.
			if (now - PULLED.getOrDefault(e.getUUID(), (long)-10000) <= PULL_EVERY)
				continue;
			PULLED.put(e.getUUID(), now);
			int ty = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				spot.getX(), spot.getZ());
			// The surface height is used when it is within 6 blocks of the stored height;
			// otherwise the stored height stands, as for a spot under a roof.
			double y = Math.abs(ty - spot.getY()) < 6 ? ty : (double)spot.getY();
			// inside a wall: teleport straight to the spot
			if (e.isInWall())
			{
				e.teleportTo(spot.getX() + 0.5D, y, spot.getZ() + 0.5D);
				e.setDeltaMovement(0, 0, 0);
				continue;
			}
			walk(e, spot.getX() + 0.5D, y, spot.getZ() + 0.5D);
		}
		// Left is written and synced only when the count changes, not on every tick.
		if (left.size() != m.extra.getIntOr("Left", 0))
		{
			m.extra.putInt("Left", left.size());
			StoryHelper.markDirty(p);
			StoryHelper.sync(p);
		}
		if (left.isEmpty())
			finish(p, m, level);
	}

	/** the player's order: the squad attacks the remaining enemies */
	public static void squadGo(ServerPlayer p)
	{
		StoryData.Mission m = StoryHelper.story(p).mission;
		if (!m.active() || !m.extra.getBooleanOr("Squad", false))
			return;
		m.extra.putBoolean("SquadGo", true);
		StoryHelper.markDirty(p);
		p.sendSystemMessage(Component.translatable("chat.shincolle:squad.go")
			.withStyle(ChatFormatting.AQUA));
		p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
			SoundEvents.RAID_HORN.value(), SoundSource.PLAYERS, 2F, 1.4F);
		squadFight(p.level(), p, alive(p.level(), m));
	}

	/** the fight is won: report, reward and close the mission */
	private static void finish(ServerPlayer p, StoryData.Mission m, ServerLevel level)
	{
		// A retake is checked first. A site already taken is recovered instead of defeated, and
		// only a plain defeat records the game time, adds ZONE_LEVELS and may loot.
		if (m.type == 3 && m.extra.getBooleanOr("Retake", false))
		{
			Campaign.onRetaken(p);
		}
		else if (m.type == 3 && SiteState.get(p.level().getServer()).isTaken(m.x, m.z))
		{
			SiteState.get(p.level().getServer()).untake(m.x, m.z);
			p.sendSystemMessage(Component.translatable("chat.shincolle:invasion.recovered",
				StoryHelper.text(m.place)).withStyle(ChatFormatting.GOLD));
			Settlement.met(p, "defended", m.faction, StoryHelper.text(m.place), 60);
		}
		else if (m.type == 3)
		{
			SiteState.get(p.level().getServer()).defeat(m.x, m.z, level.getGameTime());
			p.sendSystemMessage(Component.translatable("chat.shincolle:battle.defeated",
				StoryHelper.text(m.place)).withStyle(ChatFormatting.GOLD));
			CommanderHelper.addLevels(p, ZONE_LEVELS);
			if (m.extra.getBooleanOr("Loot", false))
				Campaign.loot(p, m);
		}
		else if (m.type == 8)
		{
			Expedition.dismiss(p, m);
			p.sendSystemMessage(Component.translatable("chat.shincolle:patrol.cleared",
				StoryHelper.text(m.place)).withStyle(ChatFormatting.GOLD));
			Settlement.met(p, "protected", m.faction, StoryHelper.text(m.place), 50);
		}
		else
		{
			p.sendSystemMessage(Component.translatable("chat.shincolle:battle.held",
				StoryHelper.text(m.place)).withStyle(ChatFormatting.GOLD));
			Settlement.met(p, "defended", m.faction, StoryHelper.text(m.place), 60);
		}
		if (m.extra.getBooleanOr("Joint", false))
			Unrest.alliesHome(p);
		if (m.extra.getBooleanOr("Squad", false))
			squadHome(p);
		if (m.type == 3 && m.extra.getBooleanOr("Avenge", false))
			Avenge.won(p, m);
		// Invasion.preempted or onVictory run only after completeBattle.
		StoryHelper.completeBattle(p);
		if (m.type == 3 && m.extra.getBooleanOr("Preempt", false))
			Invasion.preempted(p);
		else if (m.type == 3 && !m.extra.getBooleanOr("Retake", false))
			Invasion.onVictory(p, m);
	}

	// ---- site garrisons and raiding parties ----

	/** the enemy faction's garrison at the site, without patrol enemies and pilots */
	private static List<Entity> garrison(ServerLevel level, StoryData.Mission m)
	{
		// The enemy is 1 - faction, so the factions are numbered 0 and 1.
		String tag = garrisonTag(1 - m.faction);
		// The box reaches 90 blocks to each side, 40 below and 60 above the site.
		net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
			m.x - 90, m.y - 40, m.z - 90, m.x + 90, m.y + 60, m.z + 90);
		return new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, box,
			e -> e.isAlive() && e.entityTags().contains(tag)
				&& !e.entityTags().contains(PATROL_TAG)
				&& !e.entityTags().contains("sc_pilot")));
	}

	/** spawn a small raiding party a short way off the site, aimed at the player. Returns the spawned list. */
	private static List<Entity> raid(ServerLevel level, ServerPlayer p, StoryData.Mission m)
	{
		// only once the player is within 50 blocks of the site
		double dx = p.getX() - m.x;
		double dz = p.getZ() - m.z;
		if (dx * dx + dz * dz > 50D * 50D)
			return List.of();
		int enemy = 1 - m.faction;
		// Tier is clamped to 1..4 here. Example: tier 2 and commander level 12 give 3 + 4 + min(3,
		// 2) = 9 raiders; the most is 3 + 8 + 3 = 14.
		int tier = Math.max(1, Math.min(4, m.extra.getIntOr("Tier", 0)));
		int n = 3 + 2 * tier + Math.min(3, com.brirera.shincolle.utility.CommanderHelper.getLevel(
			p) / 5);
		List<Entity> out = new ArrayList<>();
		// the whole party comes from roughly one direction
		double side = level.getRandom().nextDouble() * Math.PI * 2;
		for (int i = 0; i < n; i++)
		{
			// Each raider is spread about 0.6 radians either side of the shared direction, 34 to
			// 44 blocks out.
			double a = side + (level.getRandom().nextDouble() - 0.5D) * 1.2D;
			double r = 34 + level.getRandom().nextDouble() * 10;
			int x = (int)Math.floor(m.x + Math.cos(a) * r);
			int z = (int)Math.floor(m.z + Math.sin(a) * r);
			int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			// A natural-ground spot in the same 34 to 44 ring, at least 10 blocks from the player,
			// replaces the sampled point whenever one is found within the party's arc.
			BlockPos g = ground(level, m.x, m.z, m.y, 34, 44, 8, p);
			if (g != null && Math.abs(Math.IEEEremainder(
				Math.atan2(g.getZ() - m.z, g.getX() - m.x) - side, Math.PI * 2)) > 0.6D)
				g = null;
			if (g != null)
			{
				x = g.getX();
				y = g.getY();
				z = g.getZ();
			}
			EntitySoldierMob s = new EntitySoldierMob(level);
			s.setSpawnFaction(enemy);
			s.setLookWorldgen(SoldierLook.random(new java.util.Random(level.getRandom().nextLong()), enemy));
			s.addTag(garrisonTag(enemy));
			s.addTag("sc_raider");
			if (i == 0)
				s.initAttrs(1);
			s.snapTo(x + 0.5D, y, z + 0.5D, level.getRandom().nextFloat() * 360F, 0);
			s.finalizeSpawn(level, level.getCurrentDifficultyAt(s.blockPosition()), EntitySpawnReason.EVENT, null);
			s.setPersistenceRequired();
			if (level.addFreshEntity(s))
			{
				s.setTarget(p);
				s.setEntityTarget(p);
				out.add(s);
			}
		}
		return out;
	}

	/** one tick of a patrol defense: enemies come in waves until enough of them have fallen */
	private static void protect(ServerPlayer p, StoryData.Mission m, ServerLevel level, long now)
	{
		// Need is fixed from the tier on the first tick and is not recomputed later.
		int tier = Math.max(0, Math.min(4, m.extra.getIntOr("Tier", 0)));
		if (!m.extra.contains("Need"))
			m.extra.putInt("Need", need(tier));
		int need = m.extra.getIntOr("Need", 0);
		boolean changed = false;

		// starts once the player is within 60 blocks of the site
		if (m.extra.getIntOr("Stage", 0) == TRAVEL)
		{
			double adx = p.getX() - m.x, adz = p.getZ() - m.z;
			if (adx * adx + adz * adz > 60D * 60D)
				return;
			if (level.getDifficulty() == Difficulty.PEACEFUL)
			{
				finish(p, m, level); // no monsters on peaceful: counts as done
				return;
			}
			m.extra.putInt("Stage", FIGHT);
			m.extra.putLong("Start", now);
			m.extra.putInt("Prog", 0);
			m.extra.putInt("Pending", 0); // kills not yet counted
			m.extra.putInt("Came", 0);
			m.extra.putInt("FellS", 0); // defenders killed by soldiers
			m.extra.putInt("FellM", 0); // defenders killed by monsters
			// The defender count at the start is the base for the fall and warning thresholds
			// below.
			m.extra.putInt("Defenders", defenders(level, m).size());
			m.extra.put("Ids", new ListTag());
			m.extra.put("Spots", new ListTag());
			p.sendSystemMessage(Component.translatable("chat.shincolle:patrol.arrive",
				need).withStyle(ChatFormatting.RED));
			changed = true;
		}
		int kills = m.extra.getIntOr("Prog", 0);
		int pending = m.extra.getIntOr("Pending", 0);

		// count at most two reported kills per tick
		if (pending > 0)
		{
			// Example: five kills reported together are counted as 2, 2 and 1 over three ticks.
			int k = Math.min(2, pending);
			kills += k;
			pending -= k;
			m.extra.putInt("Prog", kills);
			m.extra.putInt("Pending", pending);
			changed = true;
		}

		// Once enough kills are in, no new enemies come and the site can no longer fall; only the
		// remaining ones are cleared.
		if (kills >= need)
		{
			// the rest must still be cleared before the mission ends
			if (lastOnes(p, m, level, now))
				finish(p, m, level);
			return;
		}
		List<LivingEntity> people = defenders(level, m);

		// the site falls when a quarter of its defenders or fewer remain
		int d0 = m.extra.getIntOr("Defenders", 0);
		int lost = m.extra.getIntOr("FellS", 0) + m.extra.getIntOr("FellM", 0);
		// This needs at least two defenders at the start and at least one killed by the patrol, so
		// defenders who merely leave cannot lose the site on their own. Example: 9 at the start
		// falls at 2 or fewer (9 / 4) and warns at 4 or fewer (9 / 2).
		if (d0 >= 2 && lost > 0)
		{
			if (people.size() <= d0 / 4)
			{
				fall(p, m);
				return;
			}
			if (people.size() <= d0 / 2 && !m.extra.getBooleanOr("Warned", false))
			{
				m.extra.putBoolean("Warned", true);
				p.sendSystemMessage(Component.translatable("chat.shincolle:patrol.losing")
					.withStyle(ChatFormatting.RED));
				changed = true;
			}
		}

		int leash = reach(m.extra.getStringOr("Kind", "")) + 40;
		ListTag ids = new ListTag();
		ListTag spots = new ListTag();
		int here = 0;
		List<LivingEntity> swept = new ArrayList<>();
		// Ids and Spots are rebuilt from the enemies still alive and loaded; removed and
		// surrendered ones drop out.
		for (LivingEntity e : alive(level, m))
		{
			// A surrendered soldier loses the patrol tag, so its later death is not counted again.
			if (e instanceof EntitySoldierMob sm && sm.isSurrendered())
			{
				// a surrender counts as a kill if the player brought it down
				if (admiralOf(level.getServer(), sm.getKillCredit()) == p)
					m.extra.putInt("Pending", m.extra.getIntOr("Pending", 0) + 1);
				sm.removeTag(PATROL_TAG);
				sm.setGlowingTag(false);
				changed = true;
				continue;
			}
			// The first clause needs both conditions: beyond the leash and more than 24 blocks
			// from the player. Discarded enemies do not count as kills.
			double cx = e.getX() - m.x, cz = e.getZ() - m.z;
			// remove enemies that wandered far off, got stuck, or are lost and can't be brought back
			if ((cx * cx + cz * cz > (double)leash * leash && e.distanceToSqr(p) > 24 * 24)
				|| stuck(e)
				|| lost(level, e, m) && idle(e, p, now) && !bringToPlace(level, e, m, now))
			{
				level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
					e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(), 8, 0.3, 0.4, 0.3, 0.02);
				e.discard();
				continue;
			}
			ids.add(StringTag.valueOf(e.getUUID().toString()));
			spots.add(LongTag.valueOf(spotOf(m, e).asLong()));
			here++;
			aim(e, people, p);
			Radar.unglow(e);
			swept.add(e);
		}
		m.extra.put("Ids", ids);
		m.extra.put("Spots", spots);
		Radar.tick(p, Radar.key(m.x, m.z), swept, now);
		// Pending is read again because the surrenders above may have raised it.
		pending = m.extra.getIntOr("Pending", 0);

		// more enemies may be on the field the longer the fight lasts
		long secs = Math.max(0, (now - m.extra.getLongOr("Start", 0)) / 20);
		// Example: tier 2 after 50 seconds gives a cap of 5 + 3 = 8.
		int cap = cap(tier) + (int)Math.min(6, secs / 15);
		// Progress is the larger of kills (counted plus pending) over need and time over 150
		// seconds. Example: need 12, 6 kills and 40 seconds give max(0.5, 0.27) = 0.5.
		float done = Math.max((float)(kills + pending) / need, secs / 150F);
		// At most two arrive per tick, never more than the cap, and never more than the kills
		// still missing. A zero or negative result spawns none. Example: cap 8, 4 still needed and
		// 3 here give 1.
		int come = Math.min(COME_EVERY_SECOND,
			Math.min(cap, need - kills - pending) - here);
		for (int i = 0; i < come; i++)
			if (come(level, p, m, tier, done))
				changed = true;

		// Left shows need minus counted kills; pending kills are not subtracted yet.
		if (need - kills != m.extra.getIntOr("Left", 0))
		{
			m.extra.putInt("Left", need - kills);
			changed = true;
		}
		if (changed)
		{
			StoryHelper.markDirty(p);
			StoryHelper.sync(p);
		}
	}

	/** After enough kills: the remaining enemies must still be cleared. On the
	 * first call, those far from the site and the player are removed. Returns
	 * true when none are left. */
	private static boolean lastOnes(ServerPlayer p, StoryData.Mission m, ServerLevel level,
		long now)
	{
		// Reach plus 8 here, tighter than protect's leash of reach plus 40.
		int r = reach(m.extra.getStringOr("Kind", "")) + 8;
		// Ending marks that the first sweep and its message have happened.
		boolean first = !m.extra.getBooleanOr("Ending", false);
		ListTag ids = new ListTag();
		ListTag spots = new ListTag();
		List<LivingEntity> last = new ArrayList<>();
		for (LivingEntity e : alive(level, m))
		{
			// A surrender now only drops the enemy without counting it, since Need is already met.
			if (e instanceof EntitySoldierMob sm && sm.isSurrendered())
			{
				sm.removeTag(PATROL_TAG);
				sm.setGlowingTag(false);
				continue;
			}
			double cx = e.getX() - m.x, cz = e.getZ() - m.z;
			if (first && cx * cx + cz * cz > (double)r * r
				&& e.distanceToSqr(p) > 24 * 24)
			{
				level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
					e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(), 8, 0.3, 0.4, 0.3, 0.02);
				e.discard();
				continue;
			}
			// Lost, idle enemies are brought back; a failed attempt leaves them listed.
			if (lost(level, e, m) && idle(e, p, now))
				bringToPlace(level, e, m, now);
			Radar.unglow(e);
			last.add(e);
			ids.add(StringTag.valueOf(e.getUUID().toString()));
			spots.add(LongTag.valueOf(spotOf(m, e).asLong()));
		}
		m.extra.put("Ids", ids);
		m.extra.put("Spots", spots);
		Radar.tick(p, Radar.key(m.x, m.z), last, now);
		if (first)
		{
			m.extra.putBoolean("Ending", true);
			if (!ids.isEmpty())
				p.sendSystemMessage(Component.translatable(
					"chat.shincolle:patrol.ending", ids.size())
					.withStyle(ChatFormatting.GOLD));
		}
		// Left defaults to -1 so the first call always writes and syncs.
		if (ids.size() != m.extra.getIntOr("Left", -1))
		{
			m.extra.putInt("Left", ids.size());
			StoryHelper.markDirty(p);
			StoryHelper.sync(p);
		}
		return ids.isEmpty();
	}

	/** Give an enemy without a live target the nearest of the player (when
	 * attackable) and the given defenders. */
	static void aim(LivingEntity e, List<LivingEntity> people, ServerPlayer p)
	{
		Entity cur = e instanceof EntitySoldierMob sm ? sm.getEntityTarget()
			: e instanceof net.minecraft.world.entity.Mob mob ? mob.getTarget() : null;
		// A live target is never replaced.
		if (cur != null && cur.isAlive())
			return;
		// The player is a candidate only when alive and not in spectator or creative mode.
		LivingEntity best = p != null && p.isAlive() && !p.isSpectator() && !p.isCreative() ? p
			: null;
		double bd = best == null ? Double.MAX_VALUE : e.distanceToSqr(p);
		for (LivingEntity d : people)
		{
			double dd = e.distanceToSqr(d);
			if (dd < bd)
			{
				bd = dd;
				best = d;
			}
		}
		if (best == null)
			return;
		// Soldiers are Mobs, so they get both the soldier target and the Mob target.
		if (e instanceof EntitySoldierMob sm1)
			sm1.setEntityTarget(best);
		if (e instanceof net.minecraft.world.entity.Mob mob1)
			mob1.setTarget(best);
	}

	/** what follows a fallen site, by who killed its defenders */
	public static int consequence(int bySoldiers, int byMonsters)
	{
		// Examples: (0, 5) gives REPORT_ONLY, (3, 3) gives REVENGE since ties go to soldiers, and
		// (1, 4) gives REPORT_THEN_REVENGE.
		if (bySoldiers <= 0)
			return REPORT_ONLY;
		return bySoldiers >= byMonsters ? REVENGE : REPORT_THEN_REVENGE;
	}

	/** the site has fallen: the patrol mission fails */
	private static void fall(ServerPlayer p, StoryData.Mission m)
	{
		Expedition.dismiss(p, m);
		p.sendSystemMessage(Component.translatable("chat.shincolle:patrol.fell",
			StoryHelper.text(m.place)).withStyle(ChatFormatting.DARK_RED));
		StoryHelper.fallen(p, m, consequence(
			m.extra.getIntOr("FellS", 0), m.extra.getIntOr("FellM", 0)));
	}

	/** Spawn one patrol enemy at the edge of the site: a monster, or an enemy
	 * soldier once the fight has progressed. Returns whether one was added. */
	private static boolean come(ServerLevel level, ServerPlayer p, StoryData.Mission m,
		int tier, float done)
	{
		// Came counts the spawns before this one and only rises on success. At tier 0 every third
		// arrival is a soldier once done reaches 0.5. At higher tiers every third is a soldier
		// from 0.3, and every odd count from 0.7; for example, came 5 at done 0.75 gives a
		// soldier.
		int came = m.extra.getIntOr("Came", 0);
		// soldiers join in later, and more often above tier zero
		boolean soldier = tier == 0 ? done >= 0.5F && (came % 3 == 2)
			: done >= 0.3F && (came % 3 == 2) || done >= 0.7F && (came % 2 == 1);

		BlockPos at = edge(level, p, m);

		int enemy = 1 - m.faction;
		Mob mob;
		if (soldier)
		{
			EntitySoldierMob s = new EntitySoldierMob(level);
			s.setSpawnFaction(enemy);
			s.setLookWorldgen(SoldierLook.random(new Random(level.getRandom().nextLong()), enemy));
			s.addTag(garrisonTag(enemy));
			mob = s;
		}
		else
			mob = monster(level, at);
		if (mob == null)
			return false;
		mob.snapTo(at.getX() + .5D, at.getY(), at.getZ() + .5D, level.getRandom().nextFloat() * 360F, 0);
		mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
		if (!soldier)
		{
			// an unbreakable leather helmet that never drops, put on after
			// finalizeSpawn so it is not replaced by the spawn equipment
			ItemStack helmet = new ItemStack(Items.LEATHER_HELMET);
			helmet.set(DataComponents.UNBREAKABLE, Unit.INSTANCE);
			mob.setItemSlot(EquipmentSlot.HEAD, helmet);
			mob.setDropChance(EquipmentSlot.HEAD, 0F);
		}
		mob.setPersistenceRequired();
		mob.addTag(PATROL_TAG);
		// A refused spawn is not listed and does not advance Came.
		if (!level.addFreshEntity(mob))
			return false;

		// Listing the new enemy lets the death hook's registered() check and the next tick's
		// alive() find it. Ids and Spots grow together so they stay paired.
		ListTag ids = m.extra.getListOrEmpty("Ids");
		ListTag spots = m.extra.getListOrEmpty("Spots");
		ids.add(StringTag.valueOf(mob.getUUID().toString()));
		spots.add(LongTag.valueOf(at.asLong()));
		m.extra.put("Ids", ids);
		m.extra.put("Spots", spots);
		m.extra.putInt("Came", came + 1);
		// announce the first soldier
		if (soldier && !m.extra.getBooleanOr("More", false))
		{
			m.extra.putBoolean("More", true);
			p.sendSystemMessage(Component.translatable("chat.shincolle:patrol.more")
				.withStyle(ChatFormatting.RED));
		}
		return true;
	}

	/** A spawn spot for a patrol enemy: a ring just outside the site's reach,
	 * then a ring inside it, then around the player, and as a last resort the
	 * surface 12 blocks from the player. */
	private static BlockPos edge(ServerLevel level, ServerPlayer p, StoryData.Mission m)
	{
		int r = reach(m.extra.getStringOr("Kind", ""));
		// Example with reach 36: first 16 tries at 42 to 52 blocks from the site, then 12 tries at
		// 26 to 42, then 12 to 18 blocks around the player.
		BlockPos b = ground(level, m.x, m.z, m.y, r + 6, r + 16, 16, p);
		if (b == null)
			b = ground(level, m.x, m.z, m.y, Math.max(10, r - 10), r + 6, 12, p);
		if (b == null)
			b = ground(level, p.getX(), p.getZ(), p.getBlockY(), 12, 18, 12, p);
		if (b != null)
			return b;
		// The last resort is not checked for footing, fluid or space.
		double a = level.getRandom().nextDouble() * Math.PI * 2;
		int x = (int)Math.floor(p.getX() + Math.cos(a) * 12);
		int z = (int)Math.floor(p.getZ() + Math.sin(a) * 12);
		return new BlockPos(x, level.getHeight(
			net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
	}

	/**
	 * Natural overworld ground: soil, sand, stone, terracotta, gravel, snow, clay,
	 * sandstone or packed ice.
	 */
	static boolean natural(BlockState s)
	{
		return s.is(net.minecraft.tags.BlockTags.SUBSTRATE_OVERWORLD)
			|| s.is(net.minecraft.tags.BlockTags.SAND)
			|| s.is(net.minecraft.tags.BlockTags.BASE_STONE_OVERWORLD)
			|| s.is(net.minecraft.tags.BlockTags.TERRACOTTA)
			|| s.is(net.minecraft.world.level.block.Blocks.GRAVEL)
			|| s.is(net.minecraft.world.level.block.Blocks.SNOW_BLOCK)
			|| s.is(net.minecraft.world.level.block.Blocks.SNOW)
			|| s.is(net.minecraft.world.level.block.Blocks.CLAY)
			|| s.is(net.minecraft.world.level.block.Blocks.SANDSTONE)
			|| s.is(net.minecraft.world.level.block.Blocks.RED_SANDSTONE)
			|| s.is(net.minecraft.world.level.block.Blocks.PACKED_ICE);
	}

	/**
	 * A random surface spot in the ring r0..r1 around a point, within 10 blocks
	 * of the given floor: dry, on natural ground, with two free blocks, not in
	 * a pit, and at least 10 blocks from {@code away}. Null when none of the
	 * tries hit.
	 */
	public static BlockPos ground(ServerLevel level, double cx, double cz, int floor,
		double r0, double r1, int tries, Entity away)
	{
		for (int k = 0; k < tries; k++)
		{
			double a = level.getRandom().nextDouble() * Math.PI * 2;
			// The radius is uniform between r0 and r1, not by area; an r1 below r0 collapses to
			// r0.
			double r = r0 + level.getRandom().nextDouble() * Math.max(0, r1 - r0);
			int x = (int)Math.floor(cx + Math.cos(a) * r);
			int z = (int)Math.floor(cz + Math.sin(a) * r);
			// never read heights from an unloaded chunk
			if (!level.hasChunkAt(new BlockPos(x, floor, z)))
				continue;
			// The heightmap gives the first free block above the top surface, so b is that block
			// and b.below() is the ground.
			int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			if (Math.abs(y - floor) > 10)
				continue;
			BlockPos b = new BlockPos(x, y, z);
			if (away != null && away.distanceToSqr(x + 0.5D, y, z + 0.5D) < 10D * 10D)
				continue;
			if (natural(level.getBlockState(b.below()))
				&& level.getFluidState(b).isEmpty()
				&& level.getBlockState(b).getCollisionShape(level, b).isEmpty()
				&& level.getBlockState(b.above()).getCollisionShape(level, b.above()).isEmpty()
				&& !pit(level, x, y, z))
				return b;
		}
		return null;
	}

	/**
	 * The first dry surface spot on natural ground with two free blocks, scanning
	 * square rings from r0 out to r1 around a point in steps of 4. Null when
	 * there is none in loaded chunks.
	 */
	public static BlockPos dry(ServerLevel level, int cx, int cz, int r0, int r1)
	{
		// Rings are square and tested in a fixed order, so the result is the first fit, not a
		// random one. An r0 of 0 tests the centre four times.
		for (int k = Math.max(0, r0); k <= r1; k += 4)
			for (int i = -k; i <= k; i += 4)
				for (int[] o : new int[][]{{i, -k}, {i, k}, {-k, i}, {k, i}})
				{
					int x = cx + o[0], z = cz + o[1];
					if (!level.hasChunkAt(new BlockPos(x, 0, z)))
						continue;
					BlockPos b = new BlockPos(x, level.getHeight(
						net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
						x, z), z);
					if (level.getFluidState(b).isEmpty()
						&& level.getFluidState(b.below()).isEmpty()
						&& natural(level.getBlockState(b.below()))
						&& level.getBlockState(b).getCollisionShape(level, b).isEmpty()
						&& level.getBlockState(b.above()).getCollisionShape(level, b.above()).isEmpty())
						return b;
				}
		return null;
	}

	/** a plain monster fitting the biome: husks where it is hot, strays where it snows */
	private static Mob monster(ServerLevel level, BlockPos at)
	{
		Holder<Biome> b = level.getBiome(at);
		boolean cold = b.value().coldEnoughToSnow(at, level.getSeaLevel());
		boolean hot = b.is(Biomes.DESERT) || b.is(BiomeTags.IS_BADLANDS);
		EntityType<? extends Mob> type = switch (level.getRandom().nextInt(3))
		{
		case 0 -> hot ? EntityTypes.HUSK : EntityTypes.ZOMBIE;
		case 1 -> cold ? EntityTypes.STRAY : EntityTypes.SKELETON;
		default -> EntityTypes.SPIDER;
		};
		return type.create(level, EntitySpawnReason.EVENT);
	}

	/** any dry spot with solid footing and two free blocks, 6 to 14 blocks from a
	 * point and within 4 blocks of the floor */
	private static BlockPos standing(ServerLevel level, double cx, double cz, int floor)
	{
		for (int k = 0; k < 24; k++)
		{
			double a = level.getRandom().nextDouble() * Math.PI * 2;
			double r = 6 + level.getRandom().nextDouble() * 8;
			int x = (int)Math.floor(cx + Math.cos(a) * r);
			int z = (int)Math.floor(cz + Math.sin(a) * r);
			BlockPos b = new BlockPos(x, floor, z);
			if (!level.hasChunkAt(b))
				continue;
			int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			if (Math.abs(y - floor) > 4)
				continue;
			b = new BlockPos(x, y, z);
			// Unlike ground(), any solid footing will do, natural or not.
			if (level.getFluidState(b).isEmpty() && level.getFluidState(b.below()).isEmpty()
				&& !level.getBlockState(b.below()).getCollisionShape(level, b.below()).isEmpty()
				&& level.getBlockState(b).getCollisionShape(level, b).isEmpty()
				&& level.getBlockState(b.above()).getCollisionShape(level, b.above()).isEmpty())
				return b;
		}
		return null;
	}

	/** a pit: the surface is more than 4 blocks higher at six or more of eight
	 * points around it */
	private static boolean pit(ServerLevel level, int x, int y, int z)
	{
		int higher = 0;
		for (int[] o : new int[][]{{4, 0}, {-4, 0}, {0, 4}, {0, -4},
			{3, 3}, {3, -3}, {-3, 3}, {-3, -3}})
		{
			BlockPos b = new BlockPos(x + o[0], y, z + o[1]);
			// Unloaded points never count as higher.
			if (level.hasChunkAt(b)
				&& level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
					b.getX(), b.getZ()) > y + 4)
				higher++;
		}
		return higher >= 6;
	}

	/** whether entities are loaded at every enemy's spot */
	private static boolean loaded(ServerLevel level, StoryData.Mission m)
	{
		ListTag spots = m.extra.getListOrEmpty("Spots");
		for (int i = 0; i < spots.size(); i++)
			if (spots.get(i) instanceof LongTag t)
			{
				BlockPos b = BlockPos.of(t.longValue());
				if (!level.areEntitiesLoaded(net.minecraft.world.level.ChunkPos.pack(b)))
					return false;
			}
		return true;
	}

	/** whether the mission is in its fighting stage */
	public static boolean inBattle(StoryData.Mission m)
	{
		if (!m.active())
			return false;
		if (m.type == 8)
			return fighting(m);
		return (m.type == 3 || m.type == 4)
			&& m.extra.getIntOr("Stage", 0) == FIGHT;
	}

	/**
	 * Only loaded, living entities are returned, so an enemy in an unloaded chunk counts as gone
	 * here. tick calls this only after loaded() has passed, so there a missing entity means a dead
	 * or removed one.
	 */
	private static List<LivingEntity> alive(ServerLevel level, StoryData.Mission m)
	{
		List<LivingEntity> out = new ArrayList<>();
		ListTag ids = m.extra.getListOrEmpty("Ids");
		for (int i = 0; i < ids.size(); i++)
		{
			Entity e = level.getEntity(UUID.fromString(ids.getStringOr(i, "")));
			if (e instanceof LivingEntity le && le.isAlive())
				out.add(le);
		}
		return out;
	}

	// ---- pulling strays back ----

	/** when each entity was last pulled back */
	private static final Map<UUID, Long> PULLED = new WeakHashMap<>();
	/** minimum ticks between two pulls of the same entity */
	private static final long PULL_EVERY = 300;
	/** how many checks in a row each entity was found inside a wall */
	private static final Map<UUID, Integer> IN_WALL = new WeakHashMap<>();

	/** whether an entity may be pulled back to its spot: not riding or ridden,
	 * not a captain, camp leader or boss */
	static boolean homeless(LivingEntity e)
	{
		if (e.isPassenger() || e.isVehicle())
			return false;
		if (e.entityTags().contains("sc_captain"))
			return false;
		if (e instanceof EntityCampLeader)
			return false;
		if (e instanceof EntityBoss)
			return false;
		return !(e instanceof PlayableShipEntity s && s.isCaptain());
	}

	/** the spot stored for this entity, or the site itself */
	private static BlockPos spotOf(StoryData.Mission m, LivingEntity e)
	{
		ListTag ids = m.extra.getListOrEmpty("Ids");
		// Spots is read as longs by index; an entity without a matching entry falls back to the
		// site centre.
		long[] spots = m.extra.contains("Spots")
			? m.extra.getListOrEmpty("Spots").stream().mapToLong(t -> ((LongTag)t).longValue()).toArray()
			: new long[0];
		String id = e.getUUID().toString();
		for (int i = 0; i < ids.size() && i < spots.length; i++)
			if (ids.getStringOr(i, "").equals(id))
				return BlockPos.of(spots[i]);
		return new BlockPos(m.x, m.y, m.z);
	}

	/** move an entity near the player and set it on a target */
	public static boolean bringNear(ServerLevel level, LivingEntity e, ServerPlayer p, long now)
	{
		// Excluding the player keeps the spot at least 10 blocks from them.
		if (!bringTo(level, e, p.getX(), p.getZ(), p.getBlockY(), 10, 18, p, now))
			return false;
		aim(e, List.of(), p);
		return true;
	}

	/** move an entity back inside the site */
	public static boolean bringToPlace(ServerLevel level, LivingEntity e,
		StoryData.Mission m, long now)
	{
		int r = reach(m.extra.getStringOr("Kind", ""));
		// Example: a city (reach 80) is searched 4 to 48 blocks from the centre; small sites keep
		// an outer radius of at least 8.
		return bringTo(level, e, m.x + 0.5D, m.z + 0.5D, m.y,
			4, Math.max(8D, r * 0.6D), null, now);
	}

	/** Move an entity to a free spot near a point. If a player can see it
	 * ({@link #seen}) it walks there, otherwise it is teleported. Returns false
	 * only when no spot could be found. */
	public static boolean bringTo(ServerLevel level, LivingEntity e, double cx, double cz,
		int floor, double r0, double r1, Entity away, long now)
	{
		// Three attempts are made: the ring itself away from the given entity, then a wider ring
		// from 0.5·r0 to 1.5·r1 without that rule, then any solid footing 6 to 14 blocks out.
		BlockPos at = ground(level, cx, cz, floor, r0, r1, 16, away);
		if (at == null)
			at = ground(level, cx, cz, floor, r0 * 0.5D, r1 * 1.5D, 24, null);
		if (at == null)
			at = standing(level, cx, cz, floor);
		if (at == null)
			return false;
		// An entity a player can see is walked, never teleported, so nothing vanishes in view.
		// This still returns true even though the walk may not arrive.
		if (seen(e))
		{
			walk(e, at.getX() + 0.5D, at.getY(), at.getZ() + 0.5D);
			IDLE_SINCE.put(e.getUUID(), now);
			PULLED.put(e.getUUID(), Long.valueOf(now));
			return true;
		}
		level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
			e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(), 10, 0.3, 0.5, 0.3, 0.02);
		e.teleportTo(at.getX() + .5D, at.getY(), at.getZ() + .5D);
		e.setDeltaMovement(0, 0, 0);
		// Fall distance is reset so landing at the new spot deals no damage from an earlier fall.
		e.resetFallDistance();
		level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
			at.getX() + .5D, at.getY() + e.getBbHeight() * 0.5, at.getZ() + .5D, 10, 0.3, 0.5, 0.3, 0.02);
		// Both the idle timer and the pull time restart either way.
		IDLE_SINCE.put(e.getUUID(), now);
		PULLED.put(e.getUUID(), Long.valueOf(now));
		return true;
	}

	/** out of the fight: beyond the site's reach, or under a roof more than
	 * 4 blocks below the surface */
	public static boolean lost(ServerLevel level, LivingEntity e, StoryData.Mission m)
	{
		// Reach plus 8, so an enemy just past the edge is not yet lost.
		int r = reach(m.extra.getStringOr("Kind", "")) + 8;
		double dx = e.getX() - m.x;
		double dz = e.getZ() - m.z;
		if (dx * dx + dz * dz > (double)r * r)
			return true;
		BlockPos b = e.blockPosition();
		// Underground: the surface is more than 4 blocks above the entity and no sky is visible
		// above its head.
		return level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
			b.getX(), b.getZ()) > b.getY() + 4
			&& !level.canSeeSky(b.above());
	}

	/** since when each entity has been out of the fight */
	private static final Map<UUID, Long> IDLE_SINCE = new WeakHashMap<>();

	/** still fighting: hurt or hurting in the last 40 ticks, or within 24 blocks
	 * and in sight of the player or of its own live target */
	private static boolean engaged(LivingEntity e, ServerPlayer p)
	{
		int t = e.tickCount;
		// The timestamps are in the entity's own tick count, so they are compared with tickCount
		// rather than level time.
		if (e.hurtTime > 0
			|| t - e.getLastHurtByMobTimestamp() < 40
			|| t - e.getLastHurtMobTimestamp() < 40)
			return true;
		if (e.distanceToSqr(p) < 24 * 24 && e.hasLineOfSight(p))
			return true;
		Entity prey = e instanceof EntitySoldierMob sm ? sm.getEntityTarget()
			: e instanceof net.minecraft.world.entity.Mob mob ? mob.getTarget() : null;
		return prey != null && prey.isAlive() && e.distanceToSqr(prey) < 24 * 24
			&& e.hasLineOfSight(prey);
	}

	/** whether an entity has been out of the fight for at least {@link #IDLE} ticks */
	public static boolean idle(LivingEntity e, ServerPlayer p, long now)
	{
		if (engaged(e, p))
		{
			IDLE_SINCE.remove(e.getUUID());
			return false;
		}
		// The first idle observation only records the time and returns false. Example: first seen
		// idle at 1000, the entity is idle from 1300 unless an engaged check clears it in between.
		Long since = IDLE_SINCE.putIfAbsent(e.getUUID(), now);
		return since != null && now - since >= IDLE;
	}

	/** Stuck: inside a wall for four checks in a row, or (checked every 600
	 * ticks) a mob without a target that isn't moving and has no player within
	 * 24 blocks. */
	private static boolean stuck(LivingEntity e)
	{
		if (e.isInWall())
		{
			// This counts calls, not ticks: four checks in a row inside a wall, then the count
			// resets.
			int n = IN_WALL.merge(e.getUUID(), 1, Integer::sum);
			if (n >= 4)
			{
				IN_WALL.remove(e.getUUID());
				return true;
			}
			return false;
		}
		IN_WALL.remove(e.getUUID());
		// This check fires only on a tick where tickCount is a multiple of 600 and stuck() happens
		// to be called.
		if (e instanceof Mob mob && mob.getTarget() == null && e.tickCount % 600 == 0)
			return e.getDeltaMovement().horizontalDistanceSqr() < 1e-6
				&& e.level().getNearestPlayer(e, 24) == null;
		return false;
	}

	/** whether two factions are set and different */
	public static boolean enemyOf(int siteFaction, int playerFaction)
	{
		// -1 means unset: (0, 1) are enemies, while (0, 0) and (-1, 1) are not.
		return siteFaction != FactionHelper.NONE && playerFaction != FactionHelper.NONE && siteFaction != playerFaction;
	}
}
