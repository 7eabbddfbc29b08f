package com.brirera.shincolle.story;

import com.brirera.shincolle.capability.OriginalsData;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.crafting.ShipCalc;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.soldier.EntityMaleOriginal;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.npc.CaptainHelper;
import com.brirera.shincolle.npc.NpcDialog;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.OriginalsHelper;
import com.brirera.shincolle.utility.RaidHelper;
import com.brirera.shincolle.worldgen.Spawns;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * NPC visits: a captain shows up at the player's base, chats, and leaves a
 * small gift. Only happens while no mission, chain, raid or envoy is active.
 */
public final class Visits
{

	private Visits() {}

	/**
	 * Marker prefix followed by the owner's UUID; owner() parses everything after the prefix back
	 * into a UUID, so nothing may be appended.
	 */
	public static final String TAG = "sc_visitor_";

	/** Ticks a visitor stays after the talk before leaving. */
	private static final long STAY = 3000L;

	/** Ticks a visitor waits for the talk before leaving anyway. */
	private static final long STAY_MAX = 12000L;

	/** Delay between owing a visit and its arrival (ticks). */
	private static final long SOON = 600L;

	/** Distance within which the visitor greets the player. */
	private static final int GREET = 10;

	/** Schedules a visit of the given kind. */
	public static void owe(Home.Plot plot, int kind, long now)
	{
		// Overwrites any visit still pending, so only the latest kind is kept. It arrives SOON
		// (600) ticks later.
		plot.visitKind = kind;
		plot.visitAt = now + SOON;
	}

	/**
	 * Either handles the visitor already present or, when there is none, spawns the visit that is
	 * due. It never does both in one call.
	 */
	static void tick(ServerPlayer p, Home.Plot plot, long now)
	{
		ServerLevel level = p.level();
		//visitor currently on the pad
		if(plot.visitor != null)
		{
			// getEntity returns null for an entity that is not loaded, so null here does not prove
			// the visitor is gone for good.
			Entity v = level.getEntity(UUID.fromString(plot.visitor));
			// A missing visitor is cleared only once it was sent away, or 14400 ticks (STAY_MAX +
			// 2400) after arrival. Before that it may simply be unloaded.
			if(v == null || !v.isAlive())
			{
				// visitor gone: clear once it has left, or after a long timeout
				if(plot.visitorLeaving
						|| now - plot.visitorAt > STAY_MAX + 2_400L)
				{
					end(plot);
					StoryHelper.sync(p);
				}
				return;
			}
			// While leaving or riding a transport, the visitor is neither greeted nor sent away.
			if(plot.visitorLeaving || v.isPassenger()) return;

			//leave once the stay is over
			boolean done = plot.visitorTalked
					? now - plot.visitorTalkedAt >= STAY
					: now - plot.visitorAt >= STAY_MAX;
			if(done)
			{
				leave(level, plot, v);
				return;
			}

			//greeting when the player is close and free to chat
			if(!plot.visitorTalked
					&& v.distanceToSqr(p) < GREET * GREET
					&& !Talk.busy(p) && p.containerMenu == p.inventoryMenu)
			{
				greet(p, v);
			}
			return;
		}

		//scheduled visit due: only near our base
		if(plot.visitAt <= 0L || now < plot.visitAt) return;
		if(p.blockPosition().distSqr(plot.center()) > 40 * 40) return;
		if(!free(p)) return;
		come(p, plot, now);
	}

	/**
	 * True when nothing else is going on:
	 * no mission, no chain, no raid, no envoy, no attack pending.
	 */
	public static boolean free(ServerPlayer p)
	{
		// realAt > 0 is a pending real attack, which also blocks visits.
		StoryData.Story s = StoryHelper.story(p);
		return !s.mission.active() && s.chainLeft <= 0
				&& RaidHelper.getRaid(p.getUUID()) == null
				&& s.envoyId.isEmpty() && s.realAt <= 0L;
	}

	/** Visitor entity that belongs to {@code p}'s base. */
	public static boolean visitorOf(ServerPlayer p, Entity v)
	{
		Home.Plot plot = Home.plot(p);
		return plot != null && plot.visitor != null
				&& plot.visitor.equals(v.getUUID().toString());
	}

	/** Translation key suffix for male originals. */
	static String suffix(Entity v)
	{
		return v instanceof EntityMaleOriginal ? ".m" : "";
	}

	/** Stops the visitor, faces the player and opens the talk. */
	public static void greet(ServerPlayer p, Entity v)
	{
		// talk() already hands out the gift, so the gift is given the moment the greeting opens. A
		// null result means this is not the player's visitor.
		Component line = talk(p, v);
		if(line == null) return;
		if(v instanceof Mob m)
		{
			m.getNavigation().stop();
			m.getLookControl().setLookAt(p, 30F, 30F);
		}
		Talk.open(p, v, v.getDisplayName(), List.of(line),
				List.of(Talk.choice("thanks", "talk.shincolle:captain.thanks"),
						Talk.choice("other", "talk.shincolle:captain.other")),
				(player, id) -> {
				// "thanks" only closes the talk; "other" opens the normal dialog if the visitor
				// still lives.
				if("other".equals(id) && v.isAlive())
					NpcDialog.openPlain(player, v);
			});
	}

	private static void come(ServerPlayer p, Home.Plot plot, long now)
	{
		ServerLevel level = p.level();
		// Cleared first, so a failed spawn below drops this visit rather than retrying every tick.
		plot.visitAt = 0L;

		int cls = free(level, plot.faction);
		if(cls < 0) return;
		EntityType<?> t = LegacyEntities.type(
				ShipCalc.getEntityToSpawnName(cls));
		Entity created = t == null ? null
				: t.create(level, EntitySpawnReason.EVENT);
		if(!(created instanceof PlayableShipEntity ship)) return;

		// Visitor pad: offset (0, 0, 6) in the base frame.
		BlockPos pad = Home.frame(level, plot).at(0, 0, 6);
		CaptainHelper.makeCaptain(ship, plot.faction, pad, 60);
		// Lets leave() find the owner from the entity alone.
		ship.addTag(TAG + p.getUUID());
		// State is set before delivery, so tick() tracks the visitor even while a transport
		// carries it.
		plot.visitor = ship.getUUID().toString();
		plot.visitorAt = now;
		plot.visitorTalked = false;
		plot.visitorLeaving = false;

		//no transport available: spawn on the pad with a beam
		if(!Transport.deliver(level, plot.faction, ship, pad))
		{
			ship.snapTo(pad.getX() + 0.5, pad.getY(), pad.getZ() + 0.5,
					0F, 0F);
			if(!level.addFreshEntity(ship))
			{
				// The entity was not added, so the plot must not keep pointing at it.
				end(plot);
				return;
			}
			OriginalsHelper.lightBeam(level, ship.getX(), ship.getY(),
					ship.getZ(), true);
		}

		Component msg = Component.translatable("chat.shincolle:visit.coming",
				ship.getDisplayName());
		Notice.send(p, msg, Component.translatable(
						"chat.shincolle:visit.coming.line" + suffix(ship)),
				ship, plot.faction == FactionHelper.ABYSSAL ? 0xE04050 : 0x5AA0FF);
		p.sendSystemMessage(msg.copy().withStyle(ChatFormatting.AQUA));
		StoryHelper.sync(p);
	}

	/** Live, still-waiting visitor near this base, or null. */
	public static Entity waiting(ServerPlayer p)
	{
		Home.Plot plot = Home.plot(p);
		if(plot == null || plot.visitor == null || plot.visitorTalked
				|| plot.visitorLeaving) return null;
		Entity v;
		// A malformed stored UUID counts as no visitor.
		try { v = p.level().getEntity(UUID.fromString(plot.visitor)); }
		catch(IllegalArgumentException e) { return null; }
		return v != null && v.isAlive() ? v : null;
	}

	/** Picks a free class for the faction, or -1 when none is free. */
	static int free(ServerLevel level, int faction)
	{
		return freeOriginal(level, faction);
	}

	/** Random original of the faction that is unclaimed or released and not reserved, or -1. */
	public static int freeOriginal(ServerLevel level, int faction)
	{
		// Eligible: no record yet or released, and not reserved by the prologue. An empty pool or
		// no eligible id gives -1.
		int[] pool = Spawns.originalsOf(faction);
		var data = OriginalsData.get(level.getServer());
		List<Integer> take = new ArrayList<>();
		for(int id : pool)
		{
			var e = data.get(id);
			if((e == null || e.released) && !Prologue.reserved(id))
				take.add(id);
		}
		return take.isEmpty() ? -1
				: take.get(level.getRandom().nextInt(take.size()));
	}

	private static void leave(ServerLevel level, Home.Plot plot, Entity v)
	{
		// Set first so tick() stops sending the visitor away again. Once the entity is gone,
		// tick() calls end().
		plot.visitorLeaving = true;
		// An offline owner gets no goodbye, but the visitor still leaves.
		ServerPlayer p = owner(level, v);
		if(p != null)
		{
			p.sendSystemMessage(Component.translatable(
							"chat.shincolle:visit.bye" + suffix(v),
							v.getDisplayName()).withStyle(ChatFormatting.GRAY));
			StoryHelper.sync(p);
		}
		//no transport available: vanish with a beam
		if(Transport.depart(level, plot.faction, v)) return;
		OriginalsHelper.lightBeam(level, v.getX(), v.getY(), v.getZ(), false);
		v.discard();
	}

	/** Clears all visitor marks on the plot. */
	private static void end(Home.Plot plot)
	{
		plot.visitor = null;
		plot.visitorLeaving = false;
		plot.visitorTalked = false;
	}

	/** Online owner of a visitor, recovered from its marker tag. */
	private static ServerPlayer owner(ServerLevel level, Entity v)
	{
		// Only the first tag with the prefix is used. A malformed UUID in it yields null without
		// checking further tags.
		for(String tag : v.entityTags())
		{
			if(!tag.startsWith(TAG)) continue;
			try
			{
				return level.getServer().getPlayerList()
						.getPlayer(UUID.fromString(tag.substring(TAG.length())));
			}
			catch(IllegalArgumentException e) { return null; }
		}
		return null;
	}

	/**
	 * Chat reply + gift, once per visit. Returns the line to show, a short
	 * repeat line when already talked, or null when the entity isn't this
	 * player's visitor.
	 */
	public static Component talk(ServerPlayer p, Entity v)
	{
		Home.Plot plot = Home.plot(p);
		if(plot == null || plot.visitor == null
				|| !plot.visitor.equals(v.getUUID().toString()))
			return null;
		// Already talked: a short line and no second gift.
		if(plot.visitorTalked)
			return Component.translatable(
					"dialog.shincolle:visit.again" + suffix(v));

		long now = p.level().getServer().overworld().getGameTime();
		MutableComponent line = Component.translatable(
				"dialog.shincolle:visit." + Math.max(0, Math.min(3, plot.visitKind)))
				.copy();
		List<ItemStack> gifts = new ArrayList<>();
		switch(plot.visitKind)
		{
			case 1 -> {
				gifts.add(new ItemStack(Items.EMERALD, 10));
				gifts.add(new ItemStack(ModBlocks.BlockFloodlight.asItem(), 1));
			}
			case 2 -> {
				gifts.add(new ItemStack(Items.EMERALD, 16));
				gifts.add(new ItemStack(ModItems.ResoniteCrystal, 8));
			}
			case 3 -> {
				gifts.add(new ItemStack(Items.EMERALD, 24));
				gifts.add(new ItemStack(ModItems.ResoniteCrystal, 16));
			}
			default -> {
				gifts.add(new ItemStack(Items.EMERALD, 6));
				gifts.add(new ItemStack(ModItems.ResoniteCrystal, 4));
			}
		}
		MutableComponent got = Component.empty();
		for(int i = 0; i < gifts.size(); i++)
		{
			ItemStack g = gifts.get(i);
			if(i > 0) got.append(", ");
			got.append(Component.literal(g.getCount() + " "))
					.append(g.getHoverName());
			// Inventory.add may shrink the stack it is given. Passing a copy keeps g's count for
			// the listing above; what the copy keeps is dropped.
			ItemStack left = g.copy();
			p.getInventory().add(left);
			if(!left.isEmpty())
				LegacyEntities.drop(p, left);
		}
		line.append(" ").append(Component.translatable(
				"dialog.shincolle:visit.gift", got));

		//visits build trust
		StoryData.Story s = StoryHelper.story(p);
		// Faction is clamped to a trust index of 0 or 1. Trust rises by 2 and is capped at 100, so
		// 99 becomes 100.
		int f = Math.max(0, Math.min(1, plot.faction));
		s.trust[f] = Math.min(100, s.trust[f] + 2);
		StoryHelper.markDirty(p);
		// This starts the STAY countdown in tick().
		plot.visitorTalked = true;
		plot.visitorTalkedAt = now;
		// The plot is stored in HomeData and must be marked to be saved.
		Home.HomeData.get(p.level().getServer()).setDirty();
		StoryHelper.sync(p);
		return line;
	}

	/** True for the entity the plot currently points at. */
	static boolean current(Home.Plot plot, Entity e)
	{
		return plot.visitor != null
				&& plot.visitor.equals(e.getUUID().toString());
	}

}
