/*
 * Keeps a server-wide list of ships held in stasis and acts on it when a capsule is clicked, a
 * capsule is broken or the server ticks. A right-click goes through use, which either offers to
 * release the column under the clicked block (found by at) or lists nearby fitting ships and, once
 * one is chosen, calls hold. hold records the entry in StasisData, freezes the entity and raises
 * glass with glass; release and broken undo that. The tick hook reads the same StasisData list
 * every ten ticks and pulls each loaded held entity back to its center with no motion. The column
 * center and the glass footprint both depend on the entry's kind.
 */
package com.brirera.shincolle.story;

import com.brirera.shincolle.block.BlockStasisCapsule;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.LegacyNbt;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.utility.OriginalsHelper;
import com.brirera.shincolle.utility.SafeTick;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

/** Stasis capsules: an owned ship is held floating in a glass column above a capsule.
 *  A plain capsule takes a soldier, four plain capsules in a square take a beast,
 *  and a gold capsule takes an original. Held ships are kept in place every ten ticks. */
public final class Stasis {

	/**
	 * Entity tag that marks a ship as held; kindOf rejects any entity carrying it, so a ship
	 * cannot be picked for a second column.
	 */
	public static final String TAG = "sc_stasis";

	/**
	 * Kind codes stored in Held.kind and saved as "Kind"; kindOf returns one of these, or -1 for a
	 * ship that fits no capsule.
	 */
	public static final int SOLDIER = 0, BEAST = 1, ORIGINAL = 2;

	/**
	 * Search radius in blocks around the clicked capsule, added on every side of the block's box.
	 */
	private static final int NEAR = 24;

	private Stasis() {}

	/** One held ship — a single (1×1) or four-capsule (2×2) column. */
	public static final class Held {
		/**
		 * Dimension id string, which level parses back into a level key.
		 */
		public String dim;
		public BlockPos base;   //the capsule's (lowest, corner) block
		public int kind;        //SOLDIER (small) | BEAST (four smalls) | ORIGINAL (gold)
		/**
		 * UUID of the held entity; the tick hook and release look it up in the held level and skip
		 * it when it is not loaded there.
		 */
		public UUID who;
	}

	public static final class StasisData extends SavedData {

		public static final String NAME = "shincolle_stasis";

		/**
		 * Shared live list; hold and release change it and then call setDirty so the change is
		 * saved.
		 */
		public final List<Held> held = new ArrayList<>();

		/**
		 * Stored once on the overworld's data storage whatever dimension a capsule is in, and
		 * created empty on first use.
		 */
		public static StasisData get(final MinecraftServer server) {
			return server.overworld().getDataStorage().computeIfAbsent(LegacyNbt.savedType(NAME, StasisData::new, StasisData::load, StasisData::save));
		}

		public CompoundTag save(final CompoundTag tag) {
			ListTag l = new ListTag();
			for (Held h : held) {
				CompoundTag t = new CompoundTag();
				t.putString("Dim", h.dim);
				t.putLong("Base", h.base.asLong());
				t.putInt("Kind", h.kind);
				t.store("Who", UUIDUtil.CODEC, h.who);
				l.add(t);
			}
			tag.put("Held", l);
			return tag;
		}

		/**
		 * Missing fields fall back to the overworld, position 0 and SOLDIER; an entry whose UUID
		 * cannot be read is dropped, since no entity could be matched to it.
		 */
		public static StasisData load(final CompoundTag tag) {
			StasisData d = new StasisData();
			ListTag l = tag.getListOrEmpty("Held");
			for (int i = 0; i < l.size(); i++) {
				CompoundTag t = l.getCompoundOrEmpty(i);
				Held h = new Held();
				h.dim = t.getStringOr("Dim", "minecraft:overworld");
				h.base = BlockPos.of(t.getLongOr("Base", 0L));
				h.kind = t.getIntOr("Kind", 0);
				h.who = t.read("Who", UUIDUtil.CODEC).orElse(null);
				if (h.who != null) d.held.add(h);
			}
			return d;
		}
	}

	public static void init() {
		ServerTickEvents.END_SERVER_TICK.register(server -> SafeTick.run("stasis", () -> {
			// Runs only on ticks divisible by ten.
			if (server.getTickCount() % 10 != 0) return;
			for (Held h : StasisData.get(server).held) {
				ServerLevel level = level(server, h.dim);
				if (level == null) continue;
				Entity e = level.getEntity(h.who);
				if (e == null) continue; //not loaded
				double[] c = center(h);
				// 0.04 is a squared distance, so a ship that drifts more than 0.2 blocks from the
				// center is teleported back; smaller drift only has its motion zeroed.
				if (e.distanceToSqr(c[0], c[1], c[2]) > 0.04) e.teleportTo(c[0], c[1], c[2]);
				e.setDeltaMovement(0, 0, 0);
			}
		}));
	}

	private static ServerLevel level(final MinecraftServer server, final String dim) {
		return server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(dim)));
	}

	private static double[] center(final Held h) {
		// Example: base (10, 64, -3) gives (10.5, 65, -2.5) for a single capsule and (11, 65, -2)
		// for a beast, the shared corner of its four capsules; y is always one above the base.
		double off = h.kind == BEAST ? 1.0 : 0.5; //a beast sits centered on its 2×2 base
		return new double[] {h.base.getX() + off, h.base.getY() + 1.0, h.base.getZ() + off};
	}

	/**
	 * Returns the first entry in this dimension whose base is pos or, for a beast, whose 2×2
	 * footprint contains pos; null if none. Example: a beast based at (10, 64, 5) is found from
	 * (11, 64, 6) but not from (11, 65, 6).
	 */
	public static Held at(final MinecraftServer server, final String dim, final BlockPos pos) {
		for (Held h : StasisData.get(server).held) {
			if (!h.dim.equals(dim)) continue;
			if (h.base.equals(pos)) return h;
			//beast columns occupy the 2×2 footprint at base.y
			if (h.kind == BEAST && pos.getY() == h.base.getY()
					&& pos.getX() - h.base.getX() >= 0 && pos.getX() - h.base.getX() <= 1
					&& pos.getZ() - h.base.getZ() >= 0 && pos.getZ() - h.base.getZ() <= 1) return h;
		}
		return null;
	}

	private static boolean capsule(final ServerLevel level, final BlockPos p) {
		BlockState s = level.getBlockState(p);
		// Gold capsules never count here, so a gold block cannot be part of a beast square.
		return s.is(ModBlocks.BlockStasisCapsule) && !s.getValue(BlockStasisCapsule.GOLD);
	}

	/** The corner of four unheld, non-gold capsules forming a square that contains p,
	 *  or null. */
	private static BlockPos four(final ServerLevel level, final BlockPos p) {
		String dim = level.dimension().identifier().toString();
		// Tries the four squares that have p as a corner, with dx in the outer loop and dz in the
		// inner, and returns the first whose four blocks are all plain capsules with no held
		// entry; the inner loops stop at the first block that fails.
		for (int dx = -1; dx <= 0; dx++) for (int dz = -1; dz <= 0; dz++) {
			BlockPos b = p.offset(dx, 0, dz);
			boolean ok = true;
			for (int i = 0; i <= 1 && ok; i++) for (int j = 0; j <= 1 && ok; j++)
				ok = capsule(level, b.offset(i, 0, j)) && at(level.getServer(), dim, b.offset(i, 0, j)) == null;
			if (ok) return b;
		}
		return null;
	}

	public static int kindOf(final ServerPlayer p, final Entity e) {
		// Only a living ship owned by this player and not already tagged as held can qualify.
		if (!(e instanceof PlayableShipEntity s) || !e.isAlive() || !(e instanceof OwnableEntity o)
				|| !p.getUUID().equals(LegacyEntities.ownerUUID(o)) || e.entityTags().contains(TAG)) return -1;
		int cls = s.getShipClass();
		// The checks run in this order, so a class that is both original and beast returns
		// ORIGINAL.
		if (cls == 80) return SOLDIER;
		if (OriginalsHelper.isOriginal(cls)) return ORIGINAL;
		if (OriginalsHelper.beastClass(cls)) return BEAST;
		return -1;
	}

	/** Right-click on a capsule: a held column offers to release its ship; otherwise the
	 *  nearest owned ships that fit this capsule are offered for holding. */
	public static void use(final ServerPlayer p, final ServerLevel level, final BlockPos pos, final boolean gold) {
		String dim = level.dimension().identifier().toString();

		// Clicking any block of a held column, including a non-corner block of a beast square,
		// opens the release dialog instead of the hold list.
		Held h = at(level.getServer(), dim, pos);
		if (h != null) {
			Entity e = level.getEntity(h.who);
			// A held ship that is not loaded still gets a dialog under a generic name; choosing
			// release then clears only the record and the glass.
			Component who = e != null ? e.getDisplayName() : Component.translatable("gui.shincolle:stasis.someone");
			List<Talk.Choice> c = new ArrayList<>();
			c.add(Talk.choice("out", "talk.shincolle:stasis.out"));
			c.add(Talk.choice("stay", "talk.shincolle:stasis.stay"));
			Talk.open(p, null, Component.translatable("gui.shincolle:stasis.title"),
					List.of(Component.translatable("talk.shincolle:stasis.held", who)), c,
					(pl, id) -> {
						if ("out".equals(id)) release(level, h);
					});
			return;
		}

		// A gold click never looks for a square, so only originals are offered there; a plain
		// click always offers soldiers and offers beasts only when a free square exists around
		// pos.
		BlockPos square = gold ? null : four(level, pos); //four free capsules around pos, needed for a beast
		List<Entity> may = new ArrayList<>();
		for (Entity e : level.getEntities((Entity) null, new AABB(pos).inflate(NEAR),
				e -> kindOf(p, e) >= 0)) {
			int k = kindOf(p, e);
			if (gold ? k != ORIGINAL : (k != SOLDIER && !(k == BEAST && square != null))) continue;
			may.add(e);
		}
		// Sorted closest to the player first, so the six-choice cap keeps the nearest ships.
		may.sort(Comparator.comparingDouble(e -> e.distanceToSqr(p)));
		if (may.isEmpty()) {
			// The message says which case applied: gold, no free square, or a free square but no
			// fitting ship.
			p.sendSystemMessage(Component.translatable(gold ? "chat.shincolle:stasis.none.gold"
					: square == null ? "chat.shincolle:stasis.none" : "chat.shincolle:stasis.none.four")
					.withStyle(ChatFormatting.YELLOW));
			return;
		}
		List<Talk.Choice> c = new ArrayList<>();
		for (int i = 0; i < may.size() && i < 6; i++) { //at most six choices
			Entity e = may.get(i);
			// The choice id is "e" plus the entity's numeric id, which the callback parses back.
			c.add(new Talk.Choice("e" + e.getId(), e.getDisplayName(),
					Component.translatable("talk.shincolle:stasis.pick.tip." + kindOf(p, e))));
		}
		Talk.open(p, null, Component.translatable("gui.shincolle:stasis.title"),
				List.of(Component.translatable(gold ? "talk.shincolle:stasis.ask.gold" : "talk.shincolle:stasis.ask")),
				c, (pl, id) -> {
					// The callback runs later, so everything is checked again: the entity must
					// still exist and fit, a beast's square is searched anew, the base must be
					// free, and a single capsule must still have the same gold state as at the
					// click.
					if (!id.startsWith("e")) return;
					Entity e = level.getEntity(Integer.parseInt(id.substring(1)));
					int k = e == null ? -1 : kindOf(pl, e);
					if (k < 0) return; //gone, held since, or no longer fitting
					BlockPos base = (k == BEAST) ? four(level, pos) : pos;
					if (base == null || at(level.getServer(), dim, base) != null) return;
					if (k != BEAST && !(level.getBlockState(base).getBlock() instanceof BlockStasisCapsule
							&& level.getBlockState(base).getValue(BlockStasisCapsule.GOLD) == gold)) return;
					hold(level, e, base, k);
				});
	}

	/**
	 * Adds the record and marks the data dirty before touching the entity, then turns off AI and
	 * gravity and teleports it to the center; glass is raised after the teleport, and its height
	 * can use the entity's size.
	 */
	public static void hold(final ServerLevel level, final Entity e, final BlockPos base, final int kind) {
		Held h = new Held();
		h.dim = level.dimension().identifier().toString();
		h.base = base.immutable();
		h.kind = kind;
		h.who = e.getUUID();
		StasisData d = StasisData.get(level.getServer());
		d.held.add(h);
		d.setDirty();
		e.addTag(TAG);
		if (e instanceof Mob m) m.setNoAi(true);
		e.setNoGravity(true);
		double[] c = center(h);
		e.teleportTo(c[0], c[1], c[2]);
		glass(level, h, true);
		level.sendParticles(ParticleTypes.END_ROD, c[0], c[1] + 1, c[2], 30, 0.4, 0.8, 0.4, 0.02);
		level.playSound(null, base, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.0F, 1.6F);
	}

	public static void release(final ServerLevel level, final Held h) {
		StasisData d = StasisData.get(level.getServer());
		// The record is removed first, so the tick hook stops holding the ship even when it is not
		// loaded; glass is cleared in either case.
		d.held.remove(h);
		d.setDirty();
		glass(level, h, false);
		Entity e = level.getEntity(h.who);
		if (e == null) return;
		e.removeTag(TAG);
		if (e instanceof Mob m) m.setNoAi(false);
		e.setNoGravity(false);
		// Also clears the ship's wait order.
		if (e instanceof PlayableShipEntity s) s.setOrderedToWait(false);
		double[] c = center(h);
		// Placed past the column on the z side, 2 blocks for a beast and 1.5 for others.
		e.teleportTo(c[0], c[1], c[2] + (h.kind == BEAST ? 2.0 : 1.5));
		level.playSound(null, h.base, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.0F, 1.6F);
	}

	/** A held capsule was broken — let the ship out. */
	public static void broken(final ServerLevel level, final BlockPos pos) {
		Held h = at(level.getServer(), level.dimension().identifier().toString(), pos);
		// Breaking any block of a held column's footprint releases that column; other breaks do
		// nothing.
		if (h != null) release(level, h);
	}

	/** Fills the air of the column with stasis glass, or clears that glass again. */
	private static void glass(final ServerLevel level, final Held h, final boolean up) {
		int w = h.kind == BEAST ? 2 : 1;
		// Example: a beast with a 4.2-high box gives high 5, so glass fills y+1 to y+5 over all
		// four capsules.
		int high = h.kind == BEAST ? 3 : 2; //beast column is 3 tall, and grows past a taller ship inside
		Entity e = level.getEntity(h.who);
		if (e != null) high = Math.max(high, (int) Math.ceil(e.getBbHeight()));
		BlockState g = ModBlocks.BlockStasisGlass.defaultBlockState();
		BlockState air = Blocks.AIR.defaultBlockState();
		// When clearing, the loop keeps climbing while glass is found above high, so glass raised
		// for a taller ship is still removed after that ship is gone or has shrunk.
		for (int i = 0; i < w; i++) for (int j = 0; j < w; j++) for (int y = 1; y <= high
				|| (!up && level.getBlockState(h.base.offset(i, y, j)).is(ModBlocks.BlockStasisGlass)); y++) {
			BlockPos q = h.base.offset(i, y, j);
			BlockState s = level.getBlockState(q);
			// Raising fills only air, so existing blocks are kept; clearing removes only stasis
			// glass.
			if (up && s.isAir()) level.setBlock(q, g, 3);
			else if (!up && s.is(ModBlocks.BlockStasisGlass)) level.setBlock(q, air, 3);
		}
	}
}
