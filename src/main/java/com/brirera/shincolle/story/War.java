package com.brirera.shincolle.story;

import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.crafting.ShipCalc;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.npc.CaptainHelper;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.OriginalsHelper;
import com.brirera.shincolle.utility.RaidHelper;
import com.brirera.shincolle.utility.SafeTick;
import com.brirera.shincolle.worldgen.road.SiteIndex;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ChunkPos;

/**
 * War between the player's base and the enemy faction: refusals and broken
 * terms add strikes and schedule real attacks on the base; at three strikes
 * the war is total and attacks repeat on a timer. After a defeat a captain
 * may come to rescue and rebuild the base.
 */
public final class War
{

	private War() {}

	/** Strikes at which the war becomes total. */
	public static final int STRIKES = 3;

	/** Delay before a real attack lands (ticks). */
	public static final long REAL_DELAY = 3600L;

	/** How long past due an attack waits for the player before counting as ignored. */
	public static final long IGNORED = 3600L;

	/**
	 * 7200 * 5 / 30 = 1200 ticks. Used as the follow-up offer delay and as the quicker attack
	 * delay after broken terms.
	 */
	public static final long OFFER_AGAIN = 72_00L * 5 / 30;

	/**
	 * Ticks between attacks during total war: 48000, two in-game days.
	 */
	public static final long WAR_EVERY = 48000L;

	/**
	 * Part of the offer delay after a defeat: 400 + 2400 = 2800 ticks.
	 */
	public static final long RESCUE_SOON = 400L;
	/** How long the rescuer stays at the base (ticks). */
	private static final long RESCUER_STAYS = 800L;
	/** Tag marking the rescuer entity. */
	public static final String RESCUER_TAG = "sc_rescuer";

	public static void init()
	{
		ServerTickEvents.END_SERVER_TICK.register(server ->
		SafeTick.run("war", () -> {
			// Runs once every 20 ticks, so every timestamp below is checked at one-second
			// granularity.
			if(server.getTickCount() % 20 != 13) return;
			for(ServerPlayer p : server.getPlayerList().getPlayers())
				tick(server, p);
		}));
	}

	/** Overworld game time, the clock all story timestamps use. */
	private static long now(ServerPlayer p) { return p.level().getServer().overworld().getGameTime(); }

	/** True when the player is in the plot's dimension within r blocks of its center. */
	private static boolean atBase(ServerPlayer p, Home.Plot plot, int r)
	{
		// Same dimension and strictly inside r blocks, comparing squared distances.
		return plot != null
				&& plot.dim.equals(p.level().dimension().identifier().toString())
				&& p.blockPosition().distSqr(plot.center()) < (double) r * r;
	}

	public static boolean atWar(ServerPlayer p)
	{
		return StoryHelper.story(p).strikes >= STRIKES;
	}

	private static void tick(MinecraftServer server, ServerPlayer p)
	{
		// Players with no faction (-1) take no part in the war.
		if(!p.isAlive() || FactionHelper.faction(p) == FactionHelper.NONE) return;
		if(Prologue.busy(p)) return;
		StoryData.Story s = StoryHelper.story(p);
		//pending revenge fires unless a mission of type 3 is running
		if(!s.revengeFrom.isEmpty()
				&& !(s.mission.active()
				&& s.mission.type == 3))
			attackOver(p);
		Home.Plot plot = Home.plot(p);
		// Nothing below runs until the plot's stage is 3.
		if(plot == null || plot.stage != Home.BUILT) return;
		long now = now(p);

		boolean home = atBase(p, plot, 40);
		//first treaty offer, a while after the base was built
		if(!s.treatyOffered && home && free(p)
				&& now - plot.builtAt > 600L)
		{
			// The flag is set only when the offer was made, so a failed offer is retried on a
			// later pass.
			if(Diplomacy.offer(p, 3)) s.treatyOffered = true;
			StoryHelper.markDirty(p);
			return; //one offer at a time
		}

		//scheduled follow-up offer
		if(s.offerAt > 0L && now >= s.offerAt && home && free(p)
				&& plot.rescueAt <= 0L)
		{
			// Cleared even when no offer follows (at war or at peace), so the follow-up is
			// dropped, not delayed.
			s.offerAt = 0L;
			StoryHelper.markDirty(p);
			if(!atWar(p) && !Diplomacy.atPeace(p))
				Diplomacy.offer(p, 1);
			return;
		}

		//real attack due
		if(s.realAt > 0L && now >= s.realAt)
		{
			// If startReal fails, realAt stays set and the attack is retried next pass.
			if(atBase(p, plot, 96)
					&& RaidHelper.getRaid(p.getUUID()) == null)
			{
				Component from = s.realFrom.isEmpty()
						? Component.translatable("story.shincolle.enemyfleet")
						: StoryHelper.text(s.realFrom);
				if(RaidHelper.startReal(p, from))
				{
					s.realAt = 0L;
					StoryHelper.markDirty(p);
				}
			}
			else if(now >= s.realAt + IGNORED)
			{
				s.realAt = 0L;
				StoryHelper.markDirty(p);
				p.sendSystemMessage(Component.translatable(
						"chat.shincolle:war.ignored")
						.withStyle(ChatFormatting.RED));
				defeated(p, plot, false); //being away counts as a defeat
			}
		}
		//total war: attacks repeat on a timer
		if(atWar(p) && s.realAt <= 0L)
		{
			// The first pass only arms the timer, so the first timed attack comes WAR_EVERY ticks
			// later.
			if(s.warNext <= 0L)
				s.warNext = now + WAR_EVERY;
			else if(now >= s.warNext)
			{
				s.warNext = now + WAR_EVERY;
				// An empty source shows as the generic enemy fleet.
				realAttack(p, "", REAL_DELAY);
			}
		}

		//wreck the base once the player is back
		if(plot.wreckPending && atBase(p, plot, 48))
		{
			plot.wreckPending = false;
			Home.HomeData.get(server).setDirty();
			Wreck.startBase(p.level(), plot);
		}

		//rescue due, once the wreck is done
		if(plot.rescueAt > 0L && now >= plot.rescueAt && atBase(p, plot, 40)
				&& free(p) && RaidHelper.getRaid(p.getUUID()) == null
				&& !Wreck.busy(plot.center()))
		{
			// Cleared before rescue() so the rescue runs once.
			plot.rescueAt = 0L;
			Home.HomeData.get(server).setDirty();
			rescue(p, plot);
		}

		//rescuer's stay is over
		if(plot.rescuer != null && now >= plot.rescuerLeaves
				&& plot.rescuerLeaves > 0L)
		{
			// The mark is cleared when the rescuer is gone or dead, and kept while its base is
			// not loaded.
			Entity r = rescuer(p.level(), plot);
			boolean loaded = plot.dim.equals(p.level().dimension().identifier().toString())
					&& p.level().areEntitiesLoaded(new ChunkPos(plot.center()).toLong());
			if(r == null && !loaded) return;
			if(r != null)
			{
				OriginalsHelper.lightBeam(p.level(), r.getX(), r.getY(),
						r.getZ(), false);
				r.discard();
			}
			plot.rescuer = null;
			plot.rescuerLeaves = 0L;
			Home.HomeData.get(server).setDirty();
		}
	}

	/** No dialog or menu open, not recently hurt, no battle or invasion running. */
	private static boolean free(ServerPlayer p)
	{
		if(Talk.busy(p) || p.containerMenu != p.inventoryMenu) return false;
		// Not free for 200 ticks (10 seconds) after being hurt by a mob.
		if(p.getLastHurtByMob() != null
				&& p.tickCount - p.getLastHurtByMobTimestamp() < 200)
			return false;
		StoryData.Mission m = StoryHelper.story(p).mission;
		return !Battle.inBattle(m) && !Invasion.is(m);
	}

	/**
	 * Schedules a real attack on the base after {@code delay} ticks and warns
	 * the player. Does nothing when one is already pending or no base is built.
	 */
	public static void realAttack(ServerPlayer p, String fromJson, long delay)
	{
		StoryData.Story s = StoryHelper.story(p);
		// Only one attack can be pending. A later request is ignored, including its source.
		if(s.realAt > 0L || !Home.built(p)) return;
		s.realAt = now(p) + delay;
		s.realFrom = fromJson == null ? "" : fromJson;
		StoryHelper.markDirty(p);
		Component from = s.realFrom.isEmpty()
				? Component.translatable("story.shincolle.enemyfleet")
				: StoryHelper.text(s.realFrom);
		//warning with the delay in minutes, at least one
		Component msg = Component.translatable("chat.shincolle:war.coming",
				from, Math.max(1L, (delay + 600L) / 1200L));
		Notice.send(p, Component.translatable(
						"chat.shincolle:war.coming.title"), msg, null, 0xFF6060);
		p.sendSystemMessage(msg.copy().withStyle(ChatFormatting.RED));
	}

	/** Refused offer: a strike and an attack from the nearest enemy site. */
	public static void refused(ServerPlayer p)
	{
		StoryData.Story s = StoryHelper.story(p);
		s.strikes++;
		StoryHelper.markDirty(p);
		// The attack is scheduled only once the site search answers, so realAt may still be 0
		// right after this call.
		nearestFoe(p, json -> realAttack(p, json, IGNORED));
		warned(p);
	}

	/** Broken terms: a strike and a sooner attack, from the given place if known. */
	public static void broken(ServerPlayer p, String placeJson)
	{
		StoryData.Story s = StoryHelper.story(p);
		s.strikes++;
		StoryHelper.markDirty(p);
		if(placeJson != null && !placeJson.isEmpty())
			realAttack(p, placeJson, OFFER_AGAIN);
		else
			nearestFoe(p, json -> realAttack(p, json, OFFER_AGAIN));
		warned(p);
	}

	private static void warned(ServerPlayer p)
	{
		StoryData.Story s = StoryHelper.story(p);
		// Two strikes warn of a last chance. Every strike from the third onward repeats the
		// total-war notice.
		if(s.strikes == STRIKES - 1)
		{
			p.sendSystemMessage(Component.translatable(
					"chat.shincolle:war.lastchance").withStyle(ChatFormatting.GOLD));
		}
		else if(s.strikes >= STRIKES)
		{
			Notice.send(p, Component.translatable("chat.shincolle:war.total.title"),
					Component.translatable("chat.shincolle:war.total"),
					null, 0xFF3030);
			p.sendSystemMessage(Component.translatable(
					"chat.shincolle:war.total").withStyle(ChatFormatting.DARK_RED));
		}
	}

	/**
	 * The player attacked the enemy: breaks a running peace, otherwise the
	 * place is remembered for a revenge attack once the mission is over.
	 */
	public static void attacked(ServerPlayer p, StoryData.Mission mission)
	{
		if(Diplomacy.atPeace(p))
		{
			Diplomacy.broken(p, mission.place);
			return;
		}
		// Without a base, no revenge is recorded.
		if(!Home.built(p)) return; //no base to attack
		StoryData.Story s = StoryHelper.story(p);
		s.revengeFrom = mission.place;
		StoryHelper.markDirty(p);
	}

	/** Turns a remembered revenge into a scheduled attack. */
	public static void attackOver(ServerPlayer p)
	{
		StoryData.Story s = StoryHelper.story(p);
		if(s.revengeFrom.isEmpty()) return;
		String from = s.revengeFrom;
		// Cleared before the peace check, so a revenge blocked by peace is dropped.
		s.revengeFrom = "";
		StoryHelper.markDirty(p);
		//no revenge once peace was made
		if(!Diplomacy.atPeace(p)) realAttack(p, from, REAL_DELAY);
	}

	/**
	 * Finds the nearest enemy site to the base (or the player) and passes its
	 * name as JSON to {@code then}, or an empty string when none is found.
	 */
	private static void nearestFoe(ServerPlayer p, Consumer<String> then)
	{
		Home.Plot plot = Home.plot(p);
		MinecraftServer server = p.level().getServer();
		// Enemy index: faction 0 maps to 1, faction 1 to 0, and -1 is treated as 0, giving 1.
		int enemy = 1 - Math.max(0, FactionHelper.faction(p));
		BlockPos at = plot != null ? plot.center() : p.blockPosition();
		// Searches within 2500 blocks. With no site found, the attack uses the generic enemy
		// fleet.
		StoryHelper.whenKnown(server, at, enemy, 2500.0, reached -> {
			SiteIndex.Site s = StoryHelper.site(
					server.overworld(), at, enemy, 0.0, 2500.0);
			then.accept(s == null ? ""
					: StoryHelper.json(StoryHelper.placeName(s)));
		});
	}

	/** The base held: schedule a new offer unless the war is total. */
	public static void held(ServerPlayer p)
	{
		StoryData.Story s = StoryHelper.story(p);
		// During total war no offer is made; attacks come from the timer instead.
		if(!atWar(p)) s.offerAt = now(p) + OFFER_AGAIN;
		StoryHelper.markDirty(p);
	}

	/** The base fell: wreck it (now or once the player is back) and schedule an offer. */
	public static void defeated(ServerPlayer p, Home.Plot plot, boolean wreckedNow)
	{
		if(plot == null) return;
		// wreckedNow means the caller has already wrecked the base.
		if(!wreckedNow)
		{
			if(atBase(p, plot, 48)) Wreck.startBase(p.level(), plot);
			else plot.wreckPending = true;
		}
		Home.HomeData.get(p.level().getServer()).setDirty();
		StoryData.Story s = StoryHelper.story(p);
		// max() never pulls an already later offer forward.
		if(!atWar(p))
			s.offerAt = Math.max(s.offerAt, now(p) + RESCUE_SOON
					+ 2400L);
		StoryHelper.markDirty(p);
	}

	/** The rescuer presently at this base, if alive. */
	private static Entity rescuer(ServerLevel level, Home.Plot plot)
	{
		if(plot.rescuer == null) return null;
		try
		{
			Entity e = level.getEntity(UUID.fromString(plot.rescuer));
			return e != null && e.isAlive() ? e : null;
		}
		catch(IllegalArgumentException ex) { return null; }
	}

	/**
	 * Spawns a free captain of the base's faction as rescuer facing the
	 * player and opens the rescue talk; answering it restores the wrecked
	 * base. Without a free captain the talk is shown by the fleet.
	 */
	private static void rescue(ServerPlayer p, Home.Plot plot)
	{
		ServerLevel level = p.level();
		// Rescue pad: offset (2, 0, 5), apart from the visitor pad at (0, 0, 6).
		BlockPos pad = Home.frame(level, plot).at(2, 0, 5);
		int cls = Visits.free(level, plot.faction);
		Entity v = null;
		if(cls >= 0)
		{
			EntityType<?> t = LegacyEntities.type(
					ShipCalc.getEntityToSpawnName(cls));
			Entity created = t == null ? null
					: t.create(level, EntitySpawnReason.EVENT);
			if(created instanceof PlayableShipEntity s)
			{
				CaptainHelper.makeCaptain(s, plot.faction, pad, 20);
				s.addTag(RESCUER_TAG);
				s.setPermanentlyInvulnerable(true);
				//face the player
				float yaw = (float) Math.toDegrees(Math.atan2(
						-(p.getX() - (pad.getX() + 0.5)),
						p.getZ() - (pad.getZ() + 0.5)));
				s.snapTo(pad.getX() + 0.5, pad.getY(), pad.getZ() + 0.5,
						yaw, 0f);
				s.setYHeadRot(yaw);
				s.setYBodyRot(yaw);
				// If the entity is not added, v stays null and the talk is shown by the fleet.
				if(level.addFreshEntity(s)) v = s;
			}
		}

		if(v != null)
		{
			OriginalsHelper.lightBeam(level, v.getX(), v.getY(), v.getZ(), true);
			plot.rescuer = v.getUUID().toString();
		}
		// Set even without a rescuer. The cleanup in tick() only runs while plot.rescuer is set.
		plot.rescuerLeaves = now(p) + RESCUER_STAYS;
		Home.HomeData.get(level.getServer()).setDirty();

		// Effectively final copy for the callback.
		Entity shown = v;
		Component name = v != null ? v.getDisplayName()
				: Component.translatable("talk.shincolle:training.fleet");
		Talk.open(p, v, name, List.of(
				Component.translatable("talk.shincolle:rescue.0"),
				Component.translatable("talk.shincolle:rescue.1")),
				List.of(
						Talk.choice("sorry", "talk.shincolle:rescue.sorry"),
						Talk.choice("thanks", "talk.shincolle:rescue.thanks")),
				(player, id) -> {
				//either answer rebuilds the wrecked base
				Home.Plot pl = Home.plot(player);
				if(pl == null) return;
				int rebuilt = Wreck.restore(player.level(), pl);
				if(rebuilt > 0)
					player.sendSystemMessage(Component.translatable(
							"chat.shincolle:rescue.rebuilt", rebuilt)
							.withStyle(ChatFormatting.GREEN));
				if(shown instanceof LivingEntity le)
					le.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
			});
	}

	/** Starts the rescue at the player's base right away. */
	public static void rescueNow(ServerPlayer p)
	{
		Home.Plot plot = Home.plot(p);
		// Skips every check tick() makes before a rescue.
		if(plot != null) rescue(p, plot);
	}

}
