package com.brirera.shincolle.story;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.utility.SafeTick;
import com.brirera.shincolle.worldgen.road.SiteIndex;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Reactors: blocks fuelled with Resonite that, while charged, shield every chunk
 * in a square radius around them. Inside a shielded area a player may only break
 * a limited number of blocks per tick, and {@link #unshielded} filters shielded
 * positions out of a list. A living captain ship at a nearby overworld citadel
 * shields the same way.
 *
 * <p>Reactors are kept in an overworld {@link SavedData} keyed by dimension and position.
 */
public final class Reactor {

    /** Largest square radius, in chunks, a reactor can be set to. */
    public static final int MAX_R = 3;
    /** Crystals one shielded chunk draws per MC day. */
    public static final int PER_CHUNK_DAY = 16;
    /** Blocks a player may break per tick inside a shielded area. */
    public static final int BREAKS = 10;

    /**
     * BURN is 1200 ticks, so fuel burns once a minute at 20 ticks a second and 20 times per
     * 24000-tick day.
     */
    private static final long DAY = 24000L, BURN = 1200L; // fuel is burned every BURN ticks
    private static final int UNIT = 100; // fuel units per crystal

    /** A burst-breaker counter: [gameTick, count] keyed by player; a stale tick resets the count. */
    private static final java.util.Map<java.util.UUID, int[]> BROKE = new java.util.HashMap<>();

    // ── data ──

    /** One reactor: its position, dimension, radius and fuel. */
    public static final class Unit {
        public BlockPos pos;
        /** the dimension the reactor stands in */
        public String dim;
        /**
         * Set only by use(), which cycles it 0, 1, 2, 3, 0; a radius of 0 still covers the
         * reactor's own chunk.
         */
        public int r;       // square radius in chunks, 0..MAX_R
        public long fuel;   // fuel units left

        /**
         * Side length 2r+1 squared: r=0 gives 1 chunk, r=3 gives 7*7 = 49 chunks.
         */
        public int chunks() { return (2 * r + 1) * (2 * r + 1); }
        /**
         * Fuel units per burn step: chunks * 16 * 100 * 1200 / 24000 = chunks * 80. That is 80
         * units for r=0 and 3920 for r=3; 20 steps give 16 crystals per chunk per day. The long
         * cast comes before the multiplications so they cannot overflow int.
         */
        public long burn() { return chunks() * (long) PER_CHUNK_DAY * UNIT * BURN / DAY; }
        /** true if this reactor is fuelled, stands in that dimension and its radius reaches the chunk of block x,z */
        boolean covers(String dim, int x, int z) {
            // An empty reactor shields nothing, even before the next burn step.
            if (fuel <= 0 || !this.dim.equals(dim)) return false;
            // x >> 4 turns a block coordinate into its chunk and floors negatives (block -1 is
            // chunk -1, where -1 / 16 would give 0). The per-axis test makes the covered area a
            // square.
            return Math.abs((x >> 4) - (pos.getX() >> 4)) <= r
                    && Math.abs((z >> 4) - (pos.getZ() >> 4)) <= r;
        }
    }

    /** The overworld-stored reactor list. */
    public static final class ReactorData extends SavedData {
        public static final String NAME = "shincolle_reactors";
        public final List<Unit> units = new ArrayList<>();

        public static ReactorData get(MinecraftServer s) {
            return s.overworld().getDataStorage().computeIfAbsent(
                    com.brirera.shincolle.compat.LegacyNbt.savedType(NAME, ReactorData::new, ReactorData::load, ReactorData::save));
        }

        public CompoundTag save(CompoundTag tag) {
            net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
            for (Unit u : units) {
                CompoundTag t = new CompoundTag();
                t.putLong("Pos", u.pos.asLong());
                t.putString("Dim", u.dim);
                t.putInt("R", u.r); t.putLong("Fuel", u.fuel); l.add(t);
            }
            tag.put("Reactors", l); return tag;
        }
        public static ReactorData load(CompoundTag tag) {
            ReactorData d = new ReactorData();
            net.minecraft.nbt.ListTag l = tag.getListOrEmpty("Reactors");
            for (int i = 0; i < l.size(); i++) {
                CompoundTag t = l.getCompoundOrEmpty(i);
                Unit u = new Unit();
                u.pos = BlockPos.of(t.getLongOr("Pos", 0L)); u.dim = t.getStringOr("Dim", "minecraft:overworld"); u.r = t.getIntOr("R", 0); u.fuel = t.getLongOr("Fuel", 0);
                d.units.add(u);
            }
            return d;
        }
    }

    private Reactor() {}

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(server -> SafeTick.run("reactor", () -> {
            // Ticks that are not a multiple of BURN do nothing; only every 1200th tick burns fuel.
            if (server.getTickCount() % BURN != 0) return;
            ReactorData d = ReactorData.get(server);
            for (Unit u : d.units)
                if (u.fuel > 0) u.fuel = Math.max(0, u.fuel - u.burn());
            if (!d.units.isEmpty()) d.setDirty();
        }));

        // Inside a shielded area a player may break at most BREAKS blocks in one tick.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, be) -> {
            // Breaks in client levels or unshielded spots are never counted or refused.
            if (!(level instanceof ServerLevel sl) || !covered(sl, pos)) return true;
            int now = sl.getServer().getTickCount();
            int[] c = BROKE.computeIfAbsent(player.getUUID(), k -> new int[2]);
            // A count from an earlier tick is stale, so the player's counter restarts for this
            // tick.
            if (c[0] != now) { c[0] = now; c[1] = 0; }
            // The 11th and later break in the same tick return false, which cancels that break.
            return ++c[1] <= BREAKS;
        });
    }

    // ── queries ──

    public static Unit at(MinecraftServer s, String dim, BlockPos pos) {
        // Returns null when no reactor is registered at that dimension and position.
        for (Unit u : ReactorData.get(s).units) if (u.dim.equals(dim) && u.pos.equals(pos)) return u;
        return null;
    }

    /** a reactor stands at this spot — register it unless it is already known */
    public static void placed(ServerLevel level, BlockPos pos) {
        String dim = level.dimension().identifier().toString();
        // A repeated call for a known spot must not add a second unit.
        if (at(level.getServer(), dim, pos) != null) return;
        // The stored position is made immutable, and a new reactor starts with radius 0 and no
        // fuel.
        Unit u = new Unit(); u.pos = pos.immutable(); u.dim = dim;
        ReactorData d = ReactorData.get(level.getServer());
        d.units.add(u);
        d.setDirty();
    }

    /** the reactor block was broken — drop it */
    public static void removed(ServerLevel level, BlockPos pos) {
        ReactorData d = ReactorData.get(level.getServer());
        String dim = level.dimension().identifier().toString();
        if (d.units.removeIf(u -> u.dim.equals(dim) && u.pos.equals(pos))) d.setDirty();
    }

    /**
     * A use on the reactor: Resonite crystals or Resonite blocks in hand are fed to it
     * as fuel; anything else cycles its radius. The message shows state + per-day cost.
     */
    public static void use(ServerPlayer p, ServerLevel level, BlockPos pos) {
        // Registering first means at() below never returns null.
        placed(level, pos); // register the reactor if it isn't known yet
        Unit u = at(level.getServer(), level.dimension().identifier().toString(), pos);
        ItemStack hand = p.getMainHandItem();
        if (hand.is(ModItems.ResoniteCrystal)) {
            // The whole stack is fed: 64 crystals add 6400 units. A creative player keeps the
            // stack and still adds the fuel.
            u.fuel += (long) hand.getCount() * UNIT;
            if (!p.isCreative()) hand.setCount(0);
        } else if (hand.is(ModBlocks.BlockResonite.asItem())) {
            u.fuel += (long) hand.getCount() * 9 * UNIT; // a block of resonite = 9 crystals
            if (!p.isCreative()) hand.setCount(0);
        } else u.r = (u.r + 1) % (MAX_R + 1);
        ReactorData.get(level.getServer()).setDirty();
        long perDay = u.chunks() * (long) PER_CHUNK_DAY;
        // One burn step per minute, so fuel / burn is the minutes left: r=0 with 6400 units gives
        // 80 minutes.
        long minutes = u.burn() > 0 ? (u.fuel / u.burn()) : 0;
        // Arguments are the square's width twice, crystals per day, whole crystals left and
        // minutes left.
        p.sendSystemMessage(Component.translatable("chat.shincolle:reactor.state",
                2 * u.r + 1, 2 * u.r + 1, perDay, u.fuel / UNIT, minutes).withStyle(u.fuel > 0 ? ChatFormatting.AQUA : ChatFormatting.YELLOW));
    }

    // ── the one gate ──

    /** is this block position shielded — by a fuelled reactor in range, or by a
     *  living captain ship at a nearby citadel. */
    public static boolean covered(ServerLevel level, BlockPos pos) {
        String dim = level.dimension().identifier().toString();
        for (Unit u : ReactorData.get(level.getServer()).units)
            if (u.covers(dim, pos.getX(), pos.getZ())) return true;
        // The citadel check only runs when no reactor covers the position.
        return citadel(level, pos);
    }

    /** the positions of the list that no fuelled reactor covers — none of them if the
     *  list's middle position is guarded by a citadel. */
    public static List<BlockPos> unshielded(ServerLevel level, List<BlockPos> l) {
        List<Unit> units = ReactorData.get(level.getServer()).units;
        String dim = level.dimension().identifier().toString();
        boolean any = false; // any fuelled reactor in this dimension
        for (Unit u : units) any |= u.fuel > 0 && u.dim.equals(dim);
        // The list must not be empty. The citadel is judged once, at the middle element, for the
        // whole list.
        boolean cit = citadel(level, l.get(l.size() / 2)); // judged at the list's middle
        // With nothing that could shield, the same list instance is returned.
        if (!any && !cit) return l;
        List<BlockPos> out = new ArrayList<>(l.size());
        for (BlockPos q : l) {
            // Under a citadel every position is kept back, so the result is empty.
            boolean keep = cit;
            for (Unit u : units) if (u.covers(dim, q.getX(), q.getZ())) { keep = true; break; }
            if (!keep) out.add(q);
        }
        return out;
    }

    /** true if a living captain ship stands at an overworld citadel within reach of pos */
    private static boolean citadel(ServerLevel level, BlockPos pos) {
        // Citadels only shield the overworld.
        if (level != level.getServer().overworld()) return false;
        // The search radius is the citadel reach plus 16 blocks.
        int r = Battle.reach("citadel") + 16;
        SiteIndex idx = SiteIndex.places(level);
        // When idx.known reports false for the square, no citadel counts.
        if (!idx.known(pos.getX() - r, pos.getZ() - r, pos.getX() + r, pos.getZ() + r)) return false;
        for (SiteIndex.Site s : idx.sites(pos.getX() - r, pos.getZ() - r, pos.getX() + r, pos.getZ() + r)) {
            // The index query is a square, so sites in its corners beyond the circular reach are
            // skipped.
            if (!"citadel".equals(StoryHelper.kindOf(s))
                    || Math.hypot(s.x() - pos.getX(), s.z() - pos.getZ()) > r) continue;
            // The captain search box is centred on the site and spans 64 blocks above and below
            // pos.
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                    s.x() - r, pos.getY() - 64, s.z() - r, s.x() + r, pos.getY() + 64, s.z() + r);
            if (!level.getEntitiesOfClass(PlayableShipEntity.class, box,
                    e -> e.isAlive() && e.isCaptain()).isEmpty()) return true;
        }
        return false;
    }
}
