package com.brirera.shincolle.story;

import com.brirera.shincolle.compat.LegacyItems;
import com.brirera.shincolle.entity.npc.EntityFactionVillager;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.SafeTick;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The settled plot's workstations. Each kind is read from the village POIs around the plot:
 *
 *   BARRACKS      an enclosed room holding two beds or more.
 *   ARMORY        a smithing workstation in an enclosed room with a chest or barrel touching it.
 *   GARDEN        a composter with enough farmland around it.
 *   TOWER         a meeting point at least TOWER_UP blocks above the plot.
 *   HOUSE         an enclosed room holding exactly one bed.
 *   TRAINING      a fletcher with target blocks around it.
 *
 * The survey is run on the server tick while the owner is near, and the working kinds feed the plot.
 */
public final class BaseWorks {

    /**
     * These are indices into every per-kind array here and on the plot, and bit positions in
     * plot.lost and plot.seen; renumbering shifts what stored masks and arrays mean.
     */
    public static final int BARRACKS = 0;
    public static final int ARMORY   = 1;
    public static final int GARDEN   = 2;
    public static final int TOWER    = 3;
    public static final int HOUSE    = 4;
    public static final int TRAINING = 5;
    public static final int KINDS    = 6;

    /** Target blocks a fletcher needs nearby to count as a training ground. */
    public static final int TARGETS = 3;
    /** Base survey radius of a plot; each plot rank (up to three) adds AREA_STEP. */
    public static final int AREA = 40;
    public static final int AREA_STEP = 16;

    public static int area(Home.Plot plot) {
        // Rank is clamped to 0..3, so the radius runs from 40 at rank 0 (or any negative rank) to
        // 88 at rank 3 and above.
        return AREA + AREA_STEP * Math.max(0, Math.min(3, plot.rank));
    }
    /**
     * Beds per guard in a barracks.
     */
    public static final int BEDS     = 2;

    /** Farmland around a composter needed for a garden. */
    public static final int CROPS    = 9;
    /** Blocks above the plot a meeting point must be to count as a tower. */
    public static final int TOWER_UP = 8;

    /** Most guards a barracks supports, one per BEDS beds. */
    public static final int GUARDS = 8;

    /** Largest room the flood fill accepts. */
    private static final int ROOM_MAX = 600;
    /**
     * One game day in ticks; the armory and the hunger notice both step by it.
     */
    private static final int DAY = 24000;
    /**
     * Ticks before another farmer may be spawned after one was.
     */
    private static final int COMEBACK = 2400;

    /** Entity tag prefixes, followed by the owner's UUID, for villagers spawned for a plot. */
    public static final String GUARD_TAG  = "sc_guard_";
    public static final String FARMER_TAG = "sc_farmer_";

    /** Admiral → game time until which the daily work is skipped. */
    private static final Map<UUID, Long> QUIET = new HashMap<>();

    /**
     * Static holder only.
     */
    private BaseWorks() {}

    /** Skip the daily work for this admiral until the given game time. */
    static void quiet(UUID admiral, long until) {
        // Overwrites any earlier quiet time for this admiral.
        QUIET.put(admiral, until);
    }

    /** Register the daily read and the border draw. */
    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(server -> SafeTick.run("baseworks", () -> {
            // Offsets 23 of 60 and 4 of 10 never coincide, because a tick with count%60==23 has
            // count%10==3, so the survey and the border draw never share a tick.
            if (server.getTickCount() % 60 == 23) tick(server);
            if (server.getTickCount() % 10 == 4) borders(server);
        }));
    }

    // ---------------------------------------------------------------------------------------------
    // The border: the plot's survey circle drawn in dust particles for the owner.
    // ---------------------------------------------------------------------------------------------

    private static final DustParticleOptions EDGE =
            new DustParticleOptions(0xFFD24A, 3.0f);
    /**
     * Player → border passes still to draw; held in memory only.
     */
    private static final java.util.Map<UUID, Integer> BORDERS = new java.util.HashMap<>();

    /** Mouths fed without any farmland. */
    public static final int FED_BY_HOUSE = 3;
    /** Farmland needed for each further mouth fed. */
    public static final int FARMLAND_EACH = 3;

    /** Show the plot border to this player for the next 16 border passes. */
    public static void showBorder(ServerPlayer p, Home.Plot plot) {
        // 16 passes at one every 10 ticks keep the border up for 160 ticks.
        BORDERS.put(p.getUUID(), 16);
    }

    /** Draw the border circle at ground level for every player still counting down; drop the rest. */
    private static void borders(MinecraftServer server) {
        // Cheap exit for the usual case where nobody is shown a border.
        if (BORDERS.isEmpty()) return;
        java.util.Iterator<java.util.Map.Entry<UUID, Integer>> it = BORDERS.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<UUID, Integer> en = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
            Home.Plot plot = p == null ? null : Home.plot(p);
            if (p == null || plot == null) { it.remove(); continue; }
            // A player in another dimension loses the border rather than pausing it.
            if (!p.level().dimension().identifier().toString().equals(plot.dim)) { it.remove(); continue; }
            // An entry set to 16 draws on 16 passes and is removed on the 17th.
            if (en.getValue() <= 0) { it.remove(); continue; }    // drawn long enough
            en.setValue(en.getValue() - 1);
            ServerLevel level = p.level();
            int r = area(plot);
            // About π·r points, one per two blocks of circumference; r = 40 gives 125 points.
            int n = (int) ((2 * Math.PI * r) / 2.0);
            for (int i = 0; i < n; i++) {
                double a = 2 * Math.PI * i / n;
                int x = (int) Math.floor(plot.x + Math.cos(a) * r);
                int z = (int) Math.floor(plot.z + Math.sin(a) * r);
                // Points in unloaded chunks are skipped so the draw never loads chunks.
                if (!level.hasChunkAt(new BlockPos(x, plot.y, z))) continue;
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                for (int h = 0; h < 3; h++)   // a short pillar, so the line reads above the ground
                    level.sendParticles(p, EDGE, true, false, x + 0.5, y + 0.4 + h * 0.7, z + 0.5, 1, 0.1, 0.1, 0.1, 0.0);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Survey: every kind found around the plot, with a reason for each kind that is missing.
    // ---------------------------------------------------------------------------------------------

    public static final class Survey {
        /**
         * Per kind, the count that made it work (beds, houses, targets, farmland, height above the
         * plot, or 1 for the armory); 0 means missing.
         */
        public final int[] has = new int[KINDS];
        /** Farmland around every composter that makes a garden. */
        public int farmland;
        /**
         * Non-null whenever the matching has entry is above 0; work stores it into plot.workAt.
         */
        public final BlockPos[] at = new BlockPos[KINDS];
        public BlockPos chest;                       // the armory's, where the ammunition is delivered
        public BlockPos barracks;                    // above a bed of the largest barracks room
        /**
         * Null when no reason was recorded; check then falls back to the kind's need text.
         */
        public final net.minecraft.network.chat.Component[] why = new net.minecraft.network.chat.Component[KINDS];
        /** One-bed rooms, not counting the owner's bed, its room, or the tent bed. */
        public final java.util.List<BlockPos> houses = new java.util.ArrayList<>();

        /** Count reported by Projects.survey; kept apart from `has`. */
        public int machines;
        public BlockPos runway;
        public BlockPos teleporter;
        public BlockPos station;

    }

    /**
     * Generic varargs need this to avoid unchecked warnings at the call sites.
     */
    @SafeVarargs
    private static List<BlockPos> find(ServerLevel level, BlockPos c, int r,
                                       net.minecraft.resources.ResourceKey<PoiType>... types) {
        List<BlockPos> out = new ArrayList<>();
        // ANY counts POIs whether or not a villager has claimed them.
        level.getPoiManager().getInRange(h -> is(h, types), c, r, PoiManager.Occupancy.ANY)
                .map(PoiRecord::getPos).forEach(out::add);
        // Nearest first, so the loops below pick the nearest qualifying workstation.
        out.sort(Comparator.comparingDouble(p -> p.distSqr(c)));
        return out;
    }

    @SafeVarargs
    private static boolean is(Holder<PoiType> h, net.minecraft.resources.ResourceKey<PoiType>... types) {
        for (var t : types) if (h.is(t)) return true;
        return false;
    }

    /** Number of one-bed houses a plot of the given faction at this position would count. */
    public static int housesAt(ServerLevel level, BlockPos at, int faction) {
        // A throwaway plot, so the survey reads the world but nothing is stored.
        Home.Plot spot = new Home.Plot();
        spot.x = at.getX(); spot.y = at.getY(); spot.z = at.getZ();
        spot.faction = faction;
        spot.dim = level.dimension().identifier().toString();
        return survey(level, spot).houses.size();
    }

    public static Survey survey(ServerLevel level, Home.Plot plot) {
        Survey s = new Survey();
        BlockPos c = plot.center();

        // Homes. Beds are grouped by the enclosed room above them: two or more make a barracks, exactly
        // one a house. The owner's bed, the beds in its room, and the tent bed are left out.
        List<BlockPos> beds = find(level, c, area(plot), PoiTypes.HOME);
        // Marked before the room loop so excluded beds are never counted.
        Set<Long> done = new HashSet<>();       // beds already counted or left out
        BlockPos own = Home.ownBed(level, plot);
        BlockPos tent = Home.tentBed(level, plot);
        Set<Long> ownRoom = own == null ? null : BaseWorks.room(level, own.above());
        for (BlockPos bed : beds) {
            // Within one block of the owner's bed, or with the space above it in the owner's room.
            if (own != null && (bed.distManhattan(own) <= 1 || ownRoom != null && ownRoom.contains(bed.above().asLong())))
                done.add(bed.asLong());
            if (tent != null && bed.distManhattan(tent) <= 1) done.add(bed.asLong());
        }
        int best = 0;
        for (BlockPos bed : beds) {
            // add fails for a bed already counted as part of an earlier room.
            if (!done.add(bed.asLong())) continue;
            Set<Long> room = room(level, bed.above());
            // Only the first open bed sets the reason; later ones keep it.
            if (room == null) { if (s.why[BARRACKS] == null) s.why[BARRACKS] = net.minecraft.network.chat.Component.translatable("chat.shincolle:work.why.open"); continue; }
            int n = 0;
            // The starting bed is in its own room, so n is at least 1; every bed found is marked
            // done so its room is filled once.
            for (BlockPos o : beds) if (room.contains(o.above().asLong())) { n++; done.add(o.asLong()); }
            if (n >= 2) {
                // The total counts beds across all barracks rooms, while at and barracks mark the
                // largest room.
                s.has[BARRACKS] += n;
                if (n > best) { best = n; s.at[BARRACKS] = bed; s.barracks = bed.above(); }
            } else if (n == 1) s.houses.add(bed);
        }
        // With no beds at all, the "none" reason replaces any other.
        if (beds.isEmpty()) s.why[BARRACKS] = net.minecraft.network.chat.Component.translatable("chat.shincolle:work.why.none", net.minecraft.network.chat.Component.translatable("gui.shincolle:work.key.0"));
        s.has[HOUSE] = s.houses.size();
        if (!s.houses.isEmpty()) s.at[HOUSE] = s.houses.get(0);
        else s.why[HOUSE] = net.minecraft.network.chat.Component.translatable("chat.shincolle:work.why.house");

        // Training ground: the nearest fletcher with at least TARGETS target blocks around it.
        List<BlockPos> fletchers = find(level, c, area(plot), PoiTypes.FLETCHER);
        for (BlockPos f : fletchers) {
            int n = 0;
            // A 13×5×13 box, from one block below the fletcher to three above.
            for (BlockPos q : BlockPos.betweenClosed(f.offset(-6, -1, -6), f.offset(6, 3, 6)))
                if (level.getBlockState(q).is(Blocks.TARGET)) n++;
            if (n >= TARGETS) { s.has[TRAINING] = n; s.at[TRAINING] = f; break; }
            // Holds the count of the last failing fletcher; once one qualifies, the loop stops.
            s.why[TRAINING] = net.minecraft.network.chat.Component.translatable("chat.shincolle:work.why.targets", n, TARGETS);
        }
        if (fletchers.isEmpty()) s.why[TRAINING] = net.minecraft.network.chat.Component.translatable("chat.shincolle:work.why.none", net.minecraft.network.chat.Component.translatable("gui.shincolle:work.key.5"));

        // Armory: the nearest smithing workstation in an enclosed room with a chest or barrel touching it.
        List<BlockPos> forges = find(level, c, area(plot), PoiTypes.TOOLSMITH, PoiTypes.WEAPONSMITH, PoiTypes.ARMORER);
        for (BlockPos f : forges) {
            // Tries the space above the workstation first, then each side.
            Set<Long> room = roomBy(level, f);
            if (room == null) { s.why[ARMORY] = net.minecraft.network.chat.Component.translatable("chat.shincolle:work.why.open"); continue; }
            BlockPos chest = container(level, room);
            if (chest != null) { s.has[ARMORY] = 1; s.at[ARMORY] = f; s.chest = chest; break; }
            s.why[ARMORY] = net.minecraft.network.chat.Component.translatable("chat.shincolle:work.why.chest");
        }
        if (forges.isEmpty()) s.why[ARMORY] = net.minecraft.network.chat.Component.translatable("chat.shincolle:work.why.none", net.minecraft.network.chat.Component.translatable("gui.shincolle:work.key.1"));

        // Garden: composters with at least CROPS farmland around them.
        List<BlockPos> composters = find(level, c, area(plot), PoiTypes.FARMER);
        Set<Long> fields = new HashSet<>();
        // Overlapping fields of nearby composters are merged in this set so shared farmland counts
        // once.
        for (BlockPos k : composters) {
            int n = farmland(level, k);
            if (n >= CROPS) {
                // Same 9×2×9 box as farmland(); keep the two in step.
                for (BlockPos q : BlockPos.betweenClosed(k.offset(-4, -1, -4), k.offset(4, 0, 4)))
                    if (level.getBlockState(q).is(Blocks.FARMLAND)) fields.add(q.asLong());
                if (s.at[GARDEN] == null) { s.has[GARDEN] = n; s.at[GARDEN] = k; }
            } else if (s.at[GARDEN] == null) s.why[GARDEN] = net.minecraft.network.chat.Component.translatable("chat.shincolle:work.why.crops", n, CROPS);
        }
        s.farmland = fields.size();
        // Set only when at least one composter qualified, so it never exceeds 0 without an at
        // position.
        if (s.at[GARDEN] != null) s.has[GARDEN] = s.farmland;   // farmland of every garden, not only the first
        if (composters.isEmpty()) s.why[GARDEN] = net.minecraft.network.chat.Component.translatable("chat.shincolle:work.why.none", net.minecraft.network.chat.Component.translatable("gui.shincolle:work.key.2"));

        // Tower: the nearest meeting point at least TOWER_UP blocks above the plot.
        List<BlockPos> bells = find(level, c, area(plot), PoiTypes.MEETING);
        for (BlockPos bell : bells) {
            // Measured from plot.y, so it can be negative; the message clamps it to 0.
            int up = bell.getY() - plot.y;
            if (up >= TOWER_UP) { s.has[TOWER] = up; s.at[TOWER] = bell; break; }
            s.why[TOWER] = net.minecraft.network.chat.Component.translatable("chat.shincolle:work.why.low", Math.max(0, up), TOWER_UP);   // bells exist, but too low
        }
        if (bells.isEmpty()) s.why[TOWER] = net.minecraft.network.chat.Component.translatable("chat.shincolle:work.why.none", net.minecraft.network.chat.Component.translatable("gui.shincolle:work.key.3"));

        // Runs last and is handed the finished survey.
        s.machines = Projects.survey(level, plot, s);
        return s;
    }

    // ---------------------------------------------------------------------------------------------
    // Enclosed rooms.
    // ---------------------------------------------------------------------------------------------

    /** Passable for the room fill: no door, gate or trapdoor, no fluid and no collision. */
    private static boolean open(ServerLevel level, BlockPos p) {
        var s = level.getBlockState(p);
        // Doors, gates and trapdoors bound a room even when open.
        if (s.getBlock() instanceof net.minecraft.world.level.block.DoorBlock) return false;
        if (s.getBlock() instanceof net.minecraft.world.level.block.FenceGateBlock) return false;
        if (s.getBlock() instanceof net.minecraft.world.level.block.TrapDoorBlock) return false;
        return s.getFluidState().isEmpty() && s.getCollisionShape(level, p).isEmpty();
    }

    /** The enclosed room around a position as packed block positions, or null if the fill grows past
     *  ROOM_MAX blocks, strays too far from the start, or reaches an unloaded chunk. */
    public static Set<Long> room(ServerLevel level, BlockPos start) {
        // A start inside a solid block has no room at all.
        if (!open(level, start)) return null;
        Set<Long> seen = new HashSet<>(); java.util.ArrayDeque<BlockPos> q = new java.util.ArrayDeque<>();
        seen.add(start.asLong()); q.add(start);
        while (!q.isEmpty()) {
            BlockPos at = q.poll();
            // Checked when a block is taken from the queue, so a fill may hold a few more than
            // ROOM_MAX blocks before it fails.
            if (seen.size() > ROOM_MAX || Math.abs(at.getY() - start.getY()) > 16
                    || Math.abs(at.getX() - start.getX()) > 20 || Math.abs(at.getZ() - start.getZ()) > 20)
                return null;   // too big or too far: not an enclosed room
            for (Direction d : Direction.values()) {
                BlockPos n = at.relative(d);
                if (seen.contains(n.asLong())) continue;
                if (!level.hasChunkAt(n)) return null;       // can't tell past an unloaded chunk
                if (open(level, n)) { seen.add(n.asLong()); q.add(n); }
            }
        }
        // Includes the start block.
        return seen;
    }

    /** The room above the block, or else the first room found beside it. */
    private static Set<Long> roomBy(ServerLevel level, BlockPos b) {
        Set<Long> r = room(level, b.above());
        if (r != null) return r;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            r = room(level, b.relative(d));
            if (r != null) return r;
        }
        return null;
    }

    /** A chest, trapped chest or barrel touching the room. */
    private static BlockPos container(ServerLevel level, Set<Long> room) {
        // Set order decides which container wins when several touch the room.
        for (long l : room) {
            BlockPos at = BlockPos.of(l);
            for (Direction d : Direction.values()) {
                BlockPos n = at.relative(d);
                var s = level.getBlockState(n);
                // Returns the container's own position, outside the room.
                if (s.is(Blocks.CHEST) || s.is(Blocks.TRAPPED_CHEST) || s.is(Blocks.BARREL))
                    return n;
            }
        }
        return null;
    }

    /**
     * Farmland in the 9×9 area around the composter, at its level and one below; at most 162.
     */
    private static int farmland(ServerLevel level, BlockPos k) {
        int n = 0;
        for (BlockPos q : BlockPos.betweenClosed(k.offset(-4, -1, -4), k.offset(4, 0, 4)))
            if (level.getBlockState(q).is(Blocks.FARMLAND)) n++;
        return n;
    }

    // ---------------------------------------------------------------------------------------------
    // Tags of villagers spawned for an owner.
    // ---------------------------------------------------------------------------------------------

    private static String guardTag(UUID owner) { return GUARD_TAG + owner; }
    private static String farmerTag(UUID owner) { return FARMER_TAG + owner; }

    // ---------------------------------------------------------------------------------------------
    // The periodic tick.
    // ---------------------------------------------------------------------------------------------

    private static void tick(MinecraftServer server) {
        Home.HomeData d = Home.HomeData.get(server);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Home.Plot plot = d.plot(p.getUUID());
            // Only plots at stage 3 are worked.
            if (plot == null || plot.stage != Home.BUILT) continue;
            if (!p.level().dimension().identifier().toString().equals(plot.dim)) continue;
            // The owner must be within 96 blocks of the plot center.
            if (p.blockPosition().distSqr(plot.center()) > 96 * 96) continue;
            if (!p.level().isPositionEntityTicking(plot.center())) continue;   // a survey in an unloaded square reads nothing
            // Skipped while a quiet period is set for this admiral.
            Long q = QUIET.get(p.getUUID());
            // Quiet times, like every timer here, use overworld game time so all dimensions share
            // one clock.
            if (q != null && server.overworld().getGameTime() < q) continue;
            // An expired or absent entry is cleared before the work runs.
            QUIET.remove(p.getUUID());
            work(p, plot, survey(p.level(), plot));
            // The plot changed, so the saved data must be written.
            d.setDirty();
        }
    }

    static void work(ServerPlayer p, Home.Plot plot, Survey s) {
        ServerLevel level = p.level();
        long now = level.getServer().overworld().getGameTime();
        // Faction 0 is shown in red, every other faction in blue.
        int color = plot.faction == FactionHelper.ABYSSAL ? 0xE04050 : 0x5AA0FF;

        for (int k = 0; k < KINDS; k++) {
            boolean was = plot.works[k] > 0, is = s.has[k] > 0;

            if (is) {
                // Any success clears a pending miss, so only two misses in a row lose a kind.
                plot.lost &= ~(1 << k);
                if (!was) {
                    // The kind is working again: a notice the first time ever, a chat line after that.
                    if ((plot.seen & (1 << k)) == 0) {
                        plot.seen |= (1 << k);
                        Notice.send(p, net.minecraft.network.chat.Component.translatable("gui.shincolle:notice.work." + k),
                                line(k, s), null, color);
                    } else {
                        p.sendSystemMessage(net.minecraft.network.chat.Component.translatable("chat.shincolle:work.back", name(k))
                                .withStyle(net.minecraft.ChatFormatting.GREEN));
                    }
                    // Only on the transition to working.
                    if (k == BARRACKS) Barracks.owe(plot, now);

                    BlockPos at = s.at[k];
                    level.sendParticles(ParticleTypes.HAPPY_VILLAGER, at.getX() + .5, at.getY() + 1, at.getZ() + .5,
                            20, .6, .6, .6, 0);
                    level.playSound(null, at, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, .6f, 1.2f);
                } else if (k == BARRACKS && guards(s.has[k]) != guards(plot.works[k])) {
                    // The bed count changed how many guards the barracks holds.
                    p.sendSystemMessage(net.minecraft.network.chat.Component.translatable("chat.shincolle:work.beds" + one(s.has[k]), s.has[k], guards(s.has[k]))
                            .withStyle(net.minecraft.ChatFormatting.GREEN));
                }
                plot.works[k] = s.has[k];
                // Safe to dereference because a positive has entry always comes with an at
                // position.
                plot.workAt[k] = s.at[k].asLong();
                continue;
            }

            if (was) {   // worked last time, missing now
                // During the grace survey works[k] keeps its old value, so watch() and the
                // subsystems still see the kind.
                if ((plot.lost & (1 << k)) == 0) {
                    plot.lost |= (1 << k);   // first miss: one survey of grace
                } else {
                    plot.lost &= ~(1 << k);
                    plot.works[k] = 0;   // second miss in a row: lost
                    p.sendSystemMessage(net.minecraft.network.chat.Component.translatable("chat.shincolle:work.lost", name(k),
                            net.minecraft.network.chat.Component.translatable("gui.shincolle:work.need." + k)).withStyle(net.minecraft.ChatFormatting.YELLOW));
                }
            }
        }

        // Runs after the per-kind state is updated, so each subsystem sees this survey's result.
        Barracks.tick(p, plot, s, now);
        armory(p, plot, s, now);
        garden(p, plot, s, now);
        Settlement.tick(p, plot, s, now);
        Projects.tick(p, plot, s, now);
        Visits.tick(p, plot, now);
    }

    public static net.minecraft.network.chat.Component name(int k) { return net.minecraft.network.chat.Component.translatable("gui.shincolle:work." + k); }

    /** Body of the notice shown when a kind starts working for the first time. */
    private static net.minecraft.network.chat.Component line(int k, Survey s) {
        return k == BARRACKS ? net.minecraft.network.chat.Component.translatable("gui.shincolle:notice.work.line.0" + one(s.has[k]), s.has[k], guards(s.has[k]))
                : net.minecraft.network.chat.Component.translatable("gui.shincolle:notice.work.line." + k);
    }

    /**
     * Key suffix for exactly one guard, that is 2 or 3 beds.
     */
    private static String one(int beds) { return BaseWorks.guards(beds) == 1 ? ".one" : ""; }

    /**
     * Two beds per guard, capped at GUARDS: 5 beds give 2 guards; 16 or more give 8.
     */
    public static int guards(int beds) { return Math.min(GUARDS, beds / BEDS); }

    // ---------------------------------------------------------------------------------------------
    // Ammunition delivered into the armory's chest once a day.
    // ---------------------------------------------------------------------------------------------

    private static void armory(ServerPlayer p, Home.Plot plot, Survey s, long now) {
        if (s.has[ARMORY] == 0 || s.chest == null) return;
        // Zero means no delivery has happened yet; backdating by one day makes the first delivery
        // immediate.
        if (plot.armoryAt == 0) plot.armoryAt = now - DAY;
        // Missed days catch up, at most three at once.
        int days = (int) Math.min(3, (now - plot.armoryAt) / DAY);
        // The cap applies per run: ten days behind delivers 3, 3, 3 and then 1 over four runs.
        if (days <= 0) return;

        ServerLevel level = p.level();
        BlockEntity be = level.getBlockEntity(s.chest);
        if (!(be instanceof net.minecraft.world.Container box)) return;

        boolean any = false;
        for (int i = 0; i < days; i++) {
            List<ItemStack> load = new ArrayList<>();
            // Built fresh each day because the insert consumes the stacks.
            load.add(LegacyItems.stack(com.brirera.shincolle.init.ModItems.AMMO.get(), 16, 0));
            load.add(LegacyItems.stack(com.brirera.shincolle.init.ModItems.HEAVY_AMMO.get(), 6, 0));
            // Faction 0 also receives grudge.
            if (plot.faction == FactionHelper.ABYSSAL) load.add(new ItemStack(com.brirera.shincolle.init.ModItems.GRUDGE.get(), 8));
            for (ItemStack st : load) {
                int before = st.getCount();   // the insert may shrink st itself
                // Null directions let the insert use any slot of the container.
                ItemStack left = net.minecraft.world.level.block.entity.HopperBlockEntity.addItem(null, box, st, null);
                if (left.getCount() < before) any = true;
            }
        }
        // The clock advances even when nothing fit, so a full chest drops that day's load.
        plot.armoryAt += (long) days * DAY;
        if (any) {
            box.setChanged();
            p.sendSystemMessage(net.minecraft.network.chat.Component.translatable("chat.shincolle:work.ammo").withStyle(net.minecraft.ChatFormatting.AQUA));
            level.playSound(null, s.chest, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, .5f, 1.3f);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The garden: keeps a farmer around and speeds up the crops.
    // ---------------------------------------------------------------------------------------------

    private static void garden(ServerPlayer p, Home.Plot plot, Survey s, long now) {
        // Both checks are needed; the farmer is placed next to the composter.
        if (s.has[GARDEN] == 0 || s.at[GARDEN] == null) return;
        ServerLevel level = p.level();
        BlockPos k = s.at[GARDEN];
        String tag = farmerTag(p.getUUID());
        // Looks for a live tagged farmer within the survey radius plus 24 around the plot center.
        boolean has = !level.getEntitiesOfClass(EntityFactionVillager.class,
                new net.minecraft.world.phys.AABB(plot.center()).inflate(BaseWorks.area(plot) + 24),
                e -> e.entityTags().contains(tag) && e.isAlive()).isEmpty();
        // farmerAt delays a replacement by COMEBACK ticks after each spawn.
        if (!has && now >= plot.farmerAt) {
            BlockPos at = k.above();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = k.relative(d);
                // The first side with two air blocks over solid ground; otherwise the villager
                // stands on top of the composter.
                if (level.getBlockState(n).isAir() && level.getBlockState(n.above()).isAir()
                        && !level.getBlockState(n.below()).isAir()) { at = n; break; }
            }
            EntityFactionVillager v = EntityFactionVillager.create(level, at, plot.faction,
                    VillagerProfession.FARMER, 1);
            v.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.getRandom().nextFloat() * 360f, 0);
            v.addTag(tag);
            // Keeps the spawned farmer from despawning.
            v.setPersistenceRequired();
            level.addFreshEntity(v);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, v.getX(), v.getY() + 1, v.getZ(), 12, .4, .6, .4, 0);
            plot.farmerAt = now + COMEBACK;
            p.sendSystemMessage(net.minecraft.network.chat.Component.translatable("chat.shincolle:work.farmer").withStyle(net.minecraft.ChatFormatting.AQUA));
        }

        // A few extra random ticks on crops around the composter.
        for (int i = 0; i < 3; i++) {
            // Within 4 blocks horizontally, at the composter's level or one above.
            BlockPos q = k.offset(level.getRandom().nextInt(9) - 4, level.getRandom().nextInt(2), level.getRandom().nextInt(9) - 4);
            var st = level.getBlockState(q);
            if (st.getBlock() instanceof net.minecraft.world.level.block.CropBlock)
                st.randomTick(level, q, level.getRandom());
        }
    }

    /** The admiral's tower bell, if the plot has a working tower near `base`. */
    public static BlockPos watch(MinecraftServer server, UUID admiral, BlockPos base) {
        if (server == null) return null;
        Home.Plot plot = Home.HomeData.get(server).plot(admiral);
        if (plot == null || plot.stage != Home.BUILT) return null;
        if (plot.works[TOWER] <= 0 || plot.workAt[TOWER] == 0) return null;
        // Same reach as the farmer search: the survey radius plus 24.
        if (base.distSqr(plot.center()) > (BaseWorks.area(plot) + 24) * (BaseWorks.area(plot) + 24)) return null;
        return BlockPos.of(plot.workAt[TOWER]);
    }

    // ---------------------------------------------------------------------------------------------
    // Feeding.
    // ---------------------------------------------------------------------------------------------

    /** Mouths the plot can feed: FED_BY_HOUSE plus one per FARMLAND_EACH farmland. */
    public static int food(Home.Plot plot) {
        // 20 farmland feeds 3 + 20/3 = 9; negative farmland counts as none.
        return FED_BY_HOUSE + Math.max(0, plot.farmland) / FARMLAND_EACH;
    }

    /** Mouths to feed: residents and stationed guards. */
    public static int people(Home.Plot plot) {
        return plot.residents.size() + plot.guards.size();
    }

    /**
     * Fed only while mouths are fewer than food: food 9 stays fed up to 8 people.
     */
    public static boolean fed(Home.Plot plot) { return people(plot) < food(plot); }

    /** Tells the player about the food shortage at most once a game day. */
    public static void hungry(ServerPlayer p, Home.Plot plot, long now) {
        // The first notice always goes out if hungryToldAt is still at least a day behind.
        if (now - plot.hungryToldAt < DAY) return;
        plot.hungryToldAt = now;
        p.sendSystemMessage(net.minecraft.network.chat.Component.translatable("chat.shincolle:work.nofood",
                people(plot), food(plot)).withStyle(net.minecraft.ChatFormatting.YELLOW));
    }

    // ---------------------------------------------------------------------------------------------

    /** Report every kind to the player, then run the work and show the border. */
    public static void check(ServerPlayer p) {
        Home.Plot plot = Home.plot(p);
        if (plot == null || plot.stage != Home.BUILT) return;
        Survey s = survey(p.level(), plot);
        // Stored before the report so food() uses the fresh farmland count.
        plot.farmland = s.farmland;
        p.sendSystemMessage(net.minecraft.network.chat.Component.translatable("chat.shincolle:work.people", people(plot), food(plot))
                .withStyle(fed(plot) ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.YELLOW));
        for (int k = 0; k < KINDS; k++) {
            net.minecraft.network.chat.Component what = s.has[k] > 0
                    ? net.minecraft.network.chat.Component.translatable("chat.shincolle:work.ok." + k + (k == BARRACKS ? one(s.has[k]) : k == HOUSE && s.has[k] == 1 ? ".one" : ""), s.has[k], guards(s.has[k]))
                    : (s.why[k] != null ? s.why[k] : net.minecraft.network.chat.Component.translatable("gui.shincolle:work.need." + k));
            p.sendSystemMessage(net.minecraft.network.chat.Component.translatable(s.has[k] > 0 ? "chat.shincolle:work.check.yes" : "chat.shincolle:work.check.no", name(k), what)
                    .withStyle(s.has[k] > 0 ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.GRAY));
        }
        // Apply the fresh survey right away, as the tick would.
        work(p, plot, s);
        showBorder(p, plot);
        Home.HomeData.get(p.level().getServer()).setDirty();
    }
}
