package com.brirera.shincolle.story;

import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.LegacyNbt;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.soldier.EntityArchitect;
import com.brirera.shincolle.entity.soldier.SoldierLook;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.SafeTick;
import com.brirera.shincolle.worldgen.road.SiteIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

/**
 * Airfields and the plane that flies between them: per-player pilot records and
 * the known ports, saved with the overworld.
 */
public final class Airways {

	private Airways() {}

	/** What a plane costs. */
	private static final Object[][] PLANE = {
		{Items.IRON_BLOCK,     8},
		{Items.COPPER_INGOT,  32},
		{ModItems.ResoniteCrystal, 6}
	};

	/** How far around a player a port is looked for. */
	private static final int PORT_NEAR = 120;

	/** How far around a port's site its station is looked for. */
	private static final int PORT_AREA = 64;

	/** Own ships needed near a station to claim it. */
	public static final int OWN_SOLDIERS = 5;

	/** Own houses needed at a station to claim it. */
	public static final int OWN_HOUSES = 3;

	/** How far around the station own ships are counted. */
	public static final int OWN_NEAR = 48;

	/** A known airfield: its station, runway, faction and controller. */
	public static final class Field {
		public long key;
		public BlockPos station;        // FlightStation
		public BlockPos runway;         // the strip found by Projects.runway
		public int faction;
		public UUID controller;        // the EntityArchitect standing by it
		CompoundTag save() {
			CompoundTag t = new CompoundTag();
			t.putLong("Key", key);
			t.putLong("Station", station.asLong());
			t.putLong("Runway", runway.asLong());
			t.putInt("Faction", faction);
			if (controller != null) t.store("Controller", UUIDUtil.CODEC, controller);
			return t;
		}
		static Field load(CompoundTag t) {
			Field f = new Field();
			f.key = t.getLongOr("Key", 0L);
			f.station = BlockPos.of(t.getLongOr("Station", 0L));
			f.runway = BlockPos.of(t.getLongOr("Runway", 0L));
			f.faction = t.getIntOr("Faction", 0);
			f.controller = t.read("Controller", UUIDUtil.CODEC).orElse(null);
			return f;
		}
	}

	/** What you own, of the airways. */
	public static final class Pilot {
		public boolean plane;
		public boolean greeted;                  // the base controller has been introduced
		public int[] brought = new int[PLANE.length];   // how much has been handed in
		public final List<Long> joined = new ArrayList<>();  // keys of the fields joined
		public UUID controller;        // the controller at the home base
		CompoundTag save() {
			CompoundTag t = new CompoundTag();
			t.putBoolean("Plane", plane);
			t.putBoolean("Greeted", greeted);
			t.putIntArray("Brought", brought);
			t.putLongArray("Joined", joined.stream().mapToLong(Long::longValue).toArray());
			if (controller != null) t.store("Controller", UUIDUtil.CODEC, controller);
			return t;
		}
		static Pilot load(CompoundTag t) {
			Pilot p = new Pilot();
			p.plane = t.getBooleanOr("Plane", false);
			p.greeted = t.getBooleanOr("Greeted", false);
			int[] b = t.getIntArray("Brought").orElse(new int[0]);
			// A stored array of a different length than PLANE is ignored and progress restarts at
			// zero, so a changed cost list never indexes past either array.
			if (b.length == PLANE.length) p.brought = b;
			for (long k : t.getLongArray("Joined").orElse(new long[0])) p.joined.add(k);
			p.controller = t.read("Controller", UUIDUtil.CODEC).orElse(null);
			return p;
		}
	}

	public static final class Data extends SavedData {

		public static final String NAME = "shincolle_airways";

		public final Map<UUID, Pilot> pilots = new HashMap<>();

		/** Every known port, keyed by SiteState.key of its position. */
		public final Map<Long, Field> fields = new HashMap<>();

		public static Data get(MinecraftServer server) {
			return server.overworld().getDataStorage().computeIfAbsent(
				LegacyNbt.savedType(NAME, Data::new, Data::load, Data::save));
		}

		public CompoundTag save(CompoundTag tag) {
			ListTag l = new ListTag();
			for (Map.Entry<UUID, Pilot> en : pilots.entrySet()) {
				CompoundTag t = en.getValue().save();
				t.store("Admiral", UUIDUtil.CODEC, en.getKey());
				l.add(t);
			}
			tag.put("Pilots", l);
			ListTag f = new ListTag();
			for (Field x : fields.values()) f.add(x.save());
			tag.put("Fields", f);
			return tag;
		}

		public static Data load(CompoundTag tag) {
			Data d = new Data();
			ListTag l = tag.getListOrEmpty("Pilots");
			for (int i = 0; i < l.size(); i++) {
				CompoundTag t = l.getCompoundOrEmpty(i);
				UUID u = t.read("Admiral", UUIDUtil.CODEC).orElse(null);
				// Entries without an Admiral UUID are dropped.
				if (u != null) d.pilots.put(u, Pilot.load(t));
			}
			ListTag f = tag.getListOrEmpty("Fields");
			for (int i = 0; i < f.size(); i++) {
				Field x = Field.load(f.getCompoundOrEmpty(i));
				// Fields sharing a key: the later one in the list wins.
				d.fields.put(x.key, x);
			}
			return d;
		}
	}

	public static void init() {
		// every 100 ticks, look after the ports near each player
		ServerTickEvents.END_SERVER_TICK.register((MinecraftServer server) ->
			SafeTick.run("airways", () -> {
				// Runs once every 100 ticks, on ticks 61, 161, 261 and so on.
				if (server.getTickCount() % 100 != 61) return;
				for (ServerPlayer p : server.getPlayerList().getPlayers()) ports(p);
			}));
	}

	public static Pilot pilot(ServerPlayer p) {
		// A new entry is stored in the map but is only written once the data is next marked dirty.
		return Data.get(p.level().getServer()).pilots.computeIfAbsent(p.getUUID(), k -> new Pilot());
	}

	private static void dirty(MinecraftServer server) { Data.get(server).setDirty(); }

	public static boolean hasPlane(ServerPlayer p) {
		// Unlike pilot(), this lookup never creates an entry.
		Pilot pl = Data.get(p.level().getServer()).pilots.get(p.getUUID());
		if (pl != null && pl.plane) return true;
		Home.Plot plot = Home.plot(p);
		// The plane also counts when the home plot is at stage 3 with project 5 done, even if the
		// pilot flag was never set.
		return plot != null && plot.stage == Home.BUILT && Projects.has(plot, Projects.AIRFIELD);
	}

	/** Claims the station for the player once a runway, enough of their own ships
	 *  and houses are there; otherwise lists what is missing. */
	public static void claim(ServerPlayer p, BlockPos station) {
		ServerLevel level = p.level();
		MinecraftServer server = level.getServer();
		int faction = FactionHelper.faction(p);
		if (faction == FactionHelper.NONE || level != server.overworld()) return;
		Data d = Data.get(server);
		long key = SiteState.key(station.getX(), station.getZ());
		Field have = d.fields.get(key);
		// Already owned only when the field exists and this player has joined it; otherwise the
		// checks run again.
		if (have != null && pilot(p).joined.contains(key)) {
			p.sendSystemMessage(Component.translatable("chat.shincolle:airways.own.already")
				.withStyle(ChatFormatting.YELLOW));
			return;
		}
		BlockPos runway = Projects.runway(level, station);
		int soldiers = level.getEntitiesOfClass(PlayableShipEntity.class, new AABB(station).inflate(OWN_NEAR),
			e -> e.isAlive() && p.getUUID().equals(LegacyEntities.ownerUUID(e))).size();
		int houses = BaseWorks.housesAt(level, station, faction);
		if (runway != null && soldiers >= OWN_SOLDIERS && houses >= OWN_HOUSES) {
			// An existing record is reused so its key and controller stay; a new one is keyed by
			// the station's own x and z.
			Field f = have != null ? have : addField(server, station, runway, faction);
			// The runway is taken from this check, since it may differ from the recorded one.
			f.runway = runway;
			// The claiming player's faction takes the field.
			f.faction = faction;
			d.setDirty();
			join(p, f);
			controllerOf(level, f);
			return;
		}
		List<Component> lines = new ArrayList<>();
		lines.add(Component.translatable("talk.shincolle:airways.own.needs",
			Component.translatable(runway != null ? "talk.shincolle:airways.own.ok"
				: "talk.shincolle:airways.own.no"),
			Component.literal(Math.min(soldiers, OWN_SOLDIERS) + "/" + OWN_SOLDIERS),
			Component.literal(Math.min(houses, OWN_HOUSES) + "/" + OWN_HOUSES)));
		Talk.open(p, null, Component.translatable("talk.shincolle:airways.own.name"), lines, List.of(), null);
	}

	/** How many ports the player has joined. */
	public static int joined(ServerPlayer p) {
		Pilot pl = Data.get(p.level().getServer()).pilots.get(p.getUUID());
		return pl == null ? 0 : pl.joined.size();
	}

	/** Spawns an invulnerable controller beside the station, facing it. */
	private static EntityArchitect controller(ServerLevel level, BlockPos station, int faction, UUID owner) {
		// A free spot two blocks from the station with ground below; otherwise
		// the surface diagonally off it.
		BlockPos at = null;
		// The first horizontal side, in Direction's order, with free feet and head space and solid
		// ground below wins.
		for (Direction d : Direction.Plane.HORIZONTAL) {
			BlockPos q = station.relative(d, 2);
			if (level.getBlockState(q).getCollisionShape(level, q).isEmpty()
				&& level.getBlockState(q.above()).getCollisionShape(level, q.above()).isEmpty()
				&& !level.getBlockState(q.below()).getCollisionShape(level, q.below()).isEmpty()) {
				at = q;
				break;
			}
		}
		if (at == null) {
			int x = station.getX() + 2, z = station.getZ() + 2;
			// This fallback is not checked for collision; the heightmap gives the first y above
			// the top motion-blocking, non-leaf block.
			at = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
		}
		EntityArchitect a = new EntityArchitect(level);
		a.setJob(EntityArchitect.JOB_AIRFIELD);
		a.setLook(SoldierLook.random(new Random(level.getRandom().nextLong()), faction, 1));
		// Facing the station.
		float yaw = (float) Math.toDegrees(Math.atan2(
			-(station.getX() - at.getX()), station.getZ() - at.getZ()));
		a.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0.0F);
		a.setYHeadRot(yaw);
		a.setYBodyRot(yaw);
		a.setPost(at);
		// A port's controller has no owner.
		a.setOwner(owner);
		a.addTag("sc_architect");
		a.addTag(Battle.garrisonTag(faction));
		// Invulnerable and persistent, so the controller neither dies nor despawns.
		a.setPermanentlyInvulnerable(true);
		a.setPersistenceRequired();
		a.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.COMPASS));
		level.addFreshEntity(a);
		return a;
	}

	/** The controller at the player's own base, once the plane project is done. */
	static void base(ServerPlayer p, Home.Plot plot, BlockPos station, BlockPos runway) {
		if (station == null || runway == null || !Projects.has(plot, Projects.AIRFIELD)) return;
		Pilot pl = pilot(p);
		ServerLevel level = p.level();
		// One is enough.
		if (pl.controller != null && level.getEntity(pl.controller) instanceof EntityArchitect a
			&& a.isAlive()) return;
		EntityArchitect a = controller(level, station, FactionHelper.faction(p), p.getUUID());
		pl.controller = a.getUUID();
		// A base controller always comes with the plane.
		pl.plane = true;
		dirty(level.getServer());
		// The first one comes with an introduction.
		if (!pl.greeted) {
			pl.greeted = true;
			Notice.send(p, Component.translatable("chat.shincolle:airways.controller.title"),
				Component.translatable("chat.shincolle:airways.controller"),
				a, 0x70C0FF);
		}
	}

	/** Records the nearest own port around @{code p}, and puts a controller at its
	 *  station when @{code p} is close. */
	private static void ports(ServerPlayer p) {
		int faction = FactionHelper.faction(p);
		ServerLevel level = p.level();
		MinecraftServer server = level.getServer();
		if (faction == FactionHelper.NONE || level != server.overworld()) return;

		SiteIndex.Site port = port(level, p.blockPosition(), faction);
		if (port == null) return;

		Data d = Data.get(server);
		// Site coordinates are doubles; they are floored the same way port() floors them for
		// takenBy, so both derive the same key.
		int px = (int) Math.floor(port.x()), pz = (int) Math.floor(port.z());
		long key = SiteState.key(px, pz);
		Field f = d.fields.get(key);
		// Search again when there is no record yet or the recorded station block is no longer a
		// FlightStation.
		if (f == null || !level.getBlockState(f.station).is(ModBlocks.BlockFlightStation)) {
			// Find the station in loaded chunks around the site.
			BlockPos st = null;
			BlockPos c = new BlockPos(px, p.getBlockY(), pz);
			// Block to chunk coordinates by >> 4. With px 100 and PORT_AREA 64 this scans chunks 2
			// to 10. Only chunks already loaded are searched, none are loaded, and the loops stop
			// at the first station found within 24 blocks up or down of the player.
			for (int cx = (px - PORT_AREA) >> 4; cx <= (px + PORT_AREA) >> 4 && st == null; cx++)
			for (int cz = (pz - PORT_AREA) >> 4; cz <= (pz + PORT_AREA) >> 4 && st == null; cz++) {
				LevelChunk ch = level.getChunkSource().getChunkNow(cx, cz);
				if (ch != null) st = Projects.find(level, ch, c, PORT_AREA,
					p.getBlockY() - 24, p.getBlockY() + 24, ModBlocks.BlockFlightStation);
			}
			BlockPos runway = st == null ? null : Projects.runway(level, st);
			// Nothing is recorded without both station and runway; an existing record keeps its
			// old station and runway.
			if (runway == null) return;   // no station or runway, no port
			if (f == null) { f = new Field(); f.key = key; d.fields.put(key, f); }
			f.station = st;
			f.runway = runway;
			// The port takes the player's faction, which port() has already matched against the
			// site.
			f.faction = faction;
			d.setDirty();
		}

		// A controller, only when the player is near and the station's chunk is loaded.
		if (p.blockPosition().distSqr(f.station) > 64.0 * 64.0 || !level.hasChunkAt(f.station)) return;
		// Only a loaded, living controller counts; otherwise a new one is spawned and its UUID
		// replaces the old one.
		if (f.controller != null && level.getEntity(f.controller) instanceof EntityArchitect a
			&& a.isAlive()) return;
		EntityArchitect a = controller(level, f.station, f.faction, null);
		f.controller = a.getUUID();
		d.setDirty();
	}

	private static SiteIndex.Site port(ServerLevel level, BlockPos near, int faction) {
		return port(level, near, faction, PORT_NEAR);
	}

	/** The nearest port site within @{code far} blocks of @{code near} that belongs
	 *  to @{code faction} and isn't defeated. */
	public static SiteIndex.Site port(ServerLevel level, BlockPos near, int faction, int far) {
		SiteState state = SiteState.get(level.getServer());
		SiteIndex.Site best = null;
		double bd = Double.MAX_VALUE;
		for (SiteIndex.Site st : SiteIndex.places(level).sites(
			near.getX() - far, near.getZ() - far,
			near.getX() + far, near.getZ() + far)) {
			// Only kind 2 sites are considered.
			if (st.info().siteKind() != 2) continue;
			// A captured site counts for its taker.
			int x = (int) Math.floor(st.x()), z = (int) Math.floor(st.z());
			int taker = state.takenBy(x, z);
			// A non-negative taker means the site was captured and counts for that faction instead
			// of its own.
			int sf = taker >= 0 ? taker : st.info().siteFaction();
			if (sf != faction || state.isDefeated(x, z)) continue;
			// Distance is in x and z only, and the search area is a square, so a corner site up to
			// far * 1.414 away can be picked; with PORT_NEAR 120 that is about 170 blocks.
			double dd = Math.hypot(st.x() - near.getX(), st.z() - near.getZ());
			if (dd < bd) { bd = dd; best = st; }
		}
		return best;
	}

	/** The record whose controller this is, if it is one. */
	private static Field fieldOf(MinecraftServer server, EntityArchitect a) {
		for (Field f : Data.get(server).fields.values())
			if (a.getUUID().equals(f.controller)) return f;
		return null;
	}

	/** The controller's dialogue: joining a port, handing in the plane, and
	 *  picking a flight. */
	public static void talk(ServerPlayer p, EntityArchitect a) {
		MinecraftServer server = p.level().getServer();
		Pilot pl = pilot(p);
		Field here = fieldOf(server, a);
		// No field: the player's own base controller.
		boolean base = here == null;
		if (base && !p.getUUID().equals(a.getOwner())) {
			Talk.open(p, a, a.getDisplayName(),
				List.of(Component.translatable("talk.shincolle:airways.notyours")), List.of(), null);
			return;
		}
		// A port of another faction.
		if (!base && FactionHelper.faction(p) != here.faction) {
			Talk.open(p, a, a.getDisplayName(),
				List.of(Component.translatable("talk.shincolle:airways.enemy")), List.of(), null);
			return;
		}
		// A port not joined yet.
		if (!base && !pl.joined.contains(here.key)) {
			Talk.open(p, a, a.getDisplayName(),
				List.of(Component.translatable("talk.shincolle:airways.port.new")),
				List.of(Talk.choice("join", "talk.shincolle:airways.join"),
					Talk.choice("later", "talk.shincolle:airways.later")),
				(sp, choice) -> {
				if (!"join".equals(choice)) return;
				join(sp, here);
				// Reopens the dialogue so the player goes straight on to the next step.
				talk(sp, a);
			});
			return;
		}
		// No plane yet: only the base controller takes the parts.
		if (!hasPlane(p)) {
			if (!base) {
				Talk.open(p, a, a.getDisplayName(),
					List.of(Component.translatable("talk.shincolle:airways.port.noplane")), List.of(), null);
				return;
			}
			List<Component> lines = new ArrayList<>();
			lines.add(Component.translatable("talk.shincolle:airways.plane.ask"));
			lines.add(need(p, pl));
			Talk.open(p, a, a.getDisplayName(), lines,
				List.of(Talk.choice("give", "talk.shincolle:airways.give"),
					Talk.choice("later", "talk.shincolle:airways.later")),
				(sp, choice) -> {
				if (!"give".equals(choice)) return;
				give(sp, pl);
				// Reopens the dialogue to show the new progress, or the flights once the plane is
				// complete.
				talk(sp, a);
			});
			return;
		}

		List<Talk.Choice> c = new ArrayList<>();
		Home.Plot plot = Home.plot(p);
		// Flying home is offered only at a port, and only when the home plot has a runway; 0 means
		// none.
		if (!base && plot != null && plot.runway != 0)
			c.add(Talk.choice("home", "talk.shincolle:airways.to.home"));
		for (Long k : pl.joined) {
			Field f = Data.get(server).fields.get(k);
			// Skips this port and keys whose record no longer exists.
			if (f == null || f == here) continue;
			// Distance from the player, not from this runway, truncated to whole blocks.
			int dist = (int) Math.sqrt(p.blockPosition().distSqr(f.runway));
			// The choice id is "f" plus the field key and is parsed back below; a negative key
			// gives "f-..." and still parses.
			c.add(new Talk.Choice("f" + k,
				Component.translatable("talk.shincolle:airways.to.port", f.runway.getX(), f.runway.getZ()),
				Component.translatable("talk.shincolle:airways.to.port.tip", dist)));
		}
		c.add(Talk.choice("how", "talk.shincolle:airways.how"));
		// One choice means only "how" is offered.
		Component line = c.size() <= 1 ? Component.translatable("talk.shincolle:airways.nowhere")
			: Component.translatable("talk.shincolle:airways.where");
		// Take off from this port's runway, or from home's at the base.
		BlockPos from = base ? plot != null && plot.runway != 0 ? BlockPos.of(plot.runway) : null
			: here.runway;
		Talk.open(p, a, a.getDisplayName(),
			List.of(line), c, (sp, choice) -> {
			if ("how".equals(choice)) {
				Talk.open(sp, a, a.getDisplayName(),
					List.of(Component.translatable("talk.shincolle:airways.how.0"),
						Component.translatable("talk.shincolle:airways.how.1")),
					List.of(), null);
				return;
			}
			if (from == null) return;
			if ("home".equals(choice)) {
				// The home plot is read again when the choice is made.
				Home.Plot pp = Home.plot(sp);
				if (pp != null && pp.runway != 0) Transport.flight(sp, from, BlockPos.of(pp.runway));
				return;
			}
			if (!choice.startsWith("f")) return;
			Field f = Data.get(server).fields.get(Long.parseLong(choice.substring(1)));
			if (f != null) Transport.flight(sp, from, f.runway);
		});
	}

	/** Adds the field to the player's joined ports and tells them. */
	public static void join(ServerPlayer p, Field f) {
		Pilot pl = pilot(p);
		// Joining twice does nothing, with no sound or notice.
		if (pl.joined.contains(f.key)) return;
		pl.joined.add(f.key);
		dirty(p.level().getServer());
		p.level().playSound(null, p.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
			SoundSource.PLAYERS, 0.8F, 1.2F);
		Notice.send(p, Component.translatable("chat.shincolle:airways.joined.title"),
			Component.translatable("chat.shincolle:airways.joined", f.runway.getX(), f.runway.getZ()),
			null, 0x70C0FF);
	}

	/** What has been handed in of each part, as a line. */
	private static Component need(ServerPlayer p, Pilot pl) {
		MutableComponent c = Component.empty();
		for (int i = 0; i < PLANE.length; i++) {
			Item it = (Item) PLANE[i][0];
			int n = (int) PLANE[i][1];
			if (i > 0) c.append(", ");
			c.append(Component.literal(pl.brought[i] + "/" + n + " ")
					.withStyle(pl.brought[i] >= n ? ChatFormatting.GREEN : ChatFormatting.WHITE))
				.append(new ItemStack(it).getHoverName());
		}
		return Component.translatable("talk.shincolle:airways.plane.need", c);
	}

	/** Takes the plane's parts from the inventory; creative players keep theirs. */
	public static void give(ServerPlayer p, Pilot pl) {
		boolean any = false;
		for (int i = 0; i < PLANE.length; i++) {
			Item it = (Item) PLANE[i][0];
			// Once a part is fully handed in, left is 0 or less and its stacks are skipped.
			int left = (int) PLANE[i][1] - pl.brought[i];
			for (ItemStack st : p.getInventory().getNonEquipmentItems()) {
				if (left <= 0) break;
				if (!st.is(it)) continue;
				int k = Math.min(left, st.getCount());
				// Creative players are credited without losing items.
				if (!p.isCreative()) st.shrink(k);
				pl.brought[i] += k;
				left -= k;
				any = true;
			}
		}
		p.getInventory().setChanged();
		boolean all = true;
		for (int i = 0; i < PLANE.length; i++) all &= pl.brought[i] >= (int) PLANE[i][1];
		// The notice comes only when the plane is completed now; the "nothing" message only when
		// no item was taken and the plane was not just completed.
		if (all && !pl.plane) {
			pl.plane = true;
			p.level().playSound(null, p.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
				SoundSource.PLAYERS, 1.0F, 1.0F);
			Notice.send(p, Component.translatable("chat.shincolle:airways.plane.title"),
				Component.translatable("chat.shincolle:airways.plane"), null, 0x70C0FF);
		} else if (!any) {
			p.sendSystemMessage(Component.translatable("chat.shincolle:airways.nothing")
				.withStyle(ChatFormatting.YELLOW));
		}
		dirty(p.level().getServer());
	}

	/** Gives the plane outright. */
	public static void givePlane(ServerPlayer p) {
		pilot(p).plane = true;
		dirty(p.level().getServer());
	}

	public static Field field(MinecraftServer server, long key) { return Data.get(server).fields.get(key); }
	public static Field addField(MinecraftServer server, BlockPos station, BlockPos runway, int faction) {
		Field f = new Field();
		// Keyed by the station's x and z, as claim() looks it up.
		f.key = SiteState.key(station.getX(), station.getZ());
		f.station = station;
		f.runway = runway;
		f.faction = faction;
		Data.get(server).fields.put(f.key, f);
		Data.get(server).setDirty();
		return f;
	}

	/** The field's controller, spawning a new one if it is gone. */
	public static EntityArchitect controllerOf(ServerLevel level, Field f) {
		// Same rule as in ports(): only a loaded, living controller is returned; otherwise a new
		// one replaces the recorded UUID.
		if (f.controller != null && level.getEntity(f.controller) instanceof EntityArchitect a && a.isAlive()) return a;
		EntityArchitect a = controller(level, f.station, f.faction, null);
		f.controller = a.getUUID();
		Data.get(level.getServer()).setDirty();
		return a;
	}
}
