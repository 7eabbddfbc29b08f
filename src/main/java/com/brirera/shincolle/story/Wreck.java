package com.brirera.shincolle.story;

import com.brirera.shincolle.utility.SafeTick;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Slow bombardments that blow away built blocks around a spot, one
 * blast at a time, and the replay of recorded wreckage back into place.
 */
public final class Wreck {

    private Wreck() {}

    /** Ticks between two blasts of one bombardment. */
    public static final int EVERY = 14;
    /**
     * Caps the blocks one blast may remove. A size 3 blast scans a 7×7×7 cube (343 positions) and
     * a size 2 blast a 5×5×5 cube (125), so the cap mostly limits the larger blasts.
     */
    private static final int MAX_BLOCKS = 70;

    /**
     * One running bombardment. next starts at 0, so the first blast fires on the job's first tick,
     * and left counts the blasts still due.
     */
    private static final class Job {
        final ServerLevel level;
        final BlockPos c;
        final int reach;
        int left;
        final int size;
        int next;
        Home.Plot plot; // set when removed blocks should be recorded for restore
        Job(ServerLevel level, BlockPos c, int reach, int blasts, int size) {
            this.level = level;
            this.c = c;
            this.reach = reach;
            this.left = blasts;
            this.size = size;
        }
    }

    /** Number of blasts for a site kind. */
    public static int blasts(String kind) {
        // A null kind is treated like an unknown one and gets 5 blasts.
        return switch (kind == null ? "" : kind) {
            case "base" -> 3;
            case "city" -> 10;
            case "citadel" -> 12;
            case "warship", "sky", "weapons" -> 6;
            default -> 5;
        };
    }

    /**
     * Shared by every server in the process; tick() runs only the jobs whose level belongs to the
     * server being ticked.
     */
    private static final List<Job> JOBS = new ArrayList<>();

    public static void start(ServerLevel level, BlockPos c, String kind) {
        boolean base = "base".equals(kind);
        // bases get a fixed short reach and smaller blasts
        JOBS.add(new Job(level, c.immutable(),
                base ? 14 : Battle.reach(kind), blasts(kind),
                base ? 2 : 3));
    }

    /** Bombards a home plot, recording every block it removes. */
    public static void startBase(ServerLevel level, Home.Plot plot) {
        Job j = new Job(level, plot.center(), 14, blasts("base"), 2);
        j.plot = plot;
        JOBS.add(j);
    }

    /** Queues the plot's wreck record to be put back into place, a few
     * blocks a tick — only blocks that are still air are given back, so
     * nothing built on the ruins is touched. The record is spent.
     * Returns the block count. */
    public static int restore(ServerLevel level, Home.Plot plot) {
        int n = plot.wreck.size();
        if (n == 0) return 0;
        // The queue gets its own copy, and the plot gets a fresh list, so later blasts on the plot
        // record into a new list and never feed the running restore.
        REBUILD.add(new Rebuild(level, plot.wreck.copy()));
        plot.wreck = new ListTag();
        return n;
    }

    private record Rebuild(ServerLevel level, ListTag left) {}
    private static final List<Rebuild> REBUILD = new ArrayList<>();

    /** Cancels bombardments centred within {@code r} blocks of {@code c}. */
    public static void stopNear(BlockPos c, int r) {
        // The squared radius is computed in double so a large r cannot overflow int.
        JOBS.removeIf(j -> j.c.distSqr(c) < (double) r * r);
    }

    /** Whether a bombardment is running within 16 blocks of {@code c}. */
    public static boolean busy(BlockPos c) {
        for (Job j : JOBS) {
            // 256 is 16 squared, compared against the squared distance.
            if (j.c.distSqr(c) < 256) return true;
        }
        return false;
    }

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(server ->
                SafeTick.run("wreck", () -> tick(server)));
    }

    private static void tick(MinecraftServer server) {
        // queued restorations: put back a few blocks per tick, only into air
        Iterator<Rebuild> it = REBUILD.iterator();
        while (it.hasNext()) {
            Rebuild r = it.next();
            if (r.level().getServer() != server) { it.remove(); continue; }
            // Pops from the end, so blocks come back in reverse order of removal, at most 4 a
            // tick. A full 70-block blast takes 18 ticks.
            for (int k = 0; k < 4 && !r.left().isEmpty(); k++) {
                CompoundTag b =
                        r.left().getCompoundOrEmpty(r.left().size() - 1);
                r.left().remove(r.left().size() - 1);
                BlockPos q = BlockPos.of(b.getLongOr("Pos", 0L));
                BlockState st =
                        NbtUtils.readBlockState(
                                r.level().holderLookup(Registries.BLOCK),
                                b.getCompoundOrEmpty("State"));
                // The entry is already popped, so a spot in an unloaded chunk, or one no longer
                // air, is dropped for good and never retried.
                if (r.level().hasChunkAt(q) && r.level().getBlockState(q).isAir()) {
                    r.level().setBlock(q, st, 3);
                    r.level().sendParticles(ParticleTypes.HAPPY_VILLAGER,
                            q.getX() + 0.5, q.getY() + 0.5, q.getZ() + 0.5,
                            2, 0.3, 0.3, 0.3, 0);
                }
            }
            if (r.left().isEmpty()) it.remove();
        }
        if (JOBS.isEmpty()) return;
        Iterator<Job> jt = JOBS.iterator();
        while (jt.hasNext()) {
            Job j = jt.next();
            // a server's bombardments only run on that server; another server's are dropped
            if (j.level.getServer() != server) { jt.remove(); continue; }
            // After the first blast, each later blast waits EVERY ticks. With 10 blasts, the last
            // one lands 126 ticks after the first.
            if (--j.next > 0) continue;
            j.next = EVERY;
            blast(j);
            // The job ends after its last blast even if some blasts found no target.
            if (--j.left <= 0) jt.remove();
        }
    }

    /** One blast: picks a random built surface block around the centre
     * and blows it up; gives up after 16 misses. */
    private static void blast(Job j) {
        ServerLevel level = j.level;
        RandomSource r = level.getRandom();
        BlockPos at = null;
        for (int k = 0; k < 16 && at == null; k++) {
            double a = r.nextDouble() * Math.PI * 2;
            // between 10% and 85% of the reach from the centre
            double d = j.reach * (0.10 + r.nextDouble() * 0.75);
            int x = j.c.getX() + (int) Math.round(Math.cos(a) * d);
            int z = j.c.getZ() + (int) Math.round(Math.sin(a) * d);
            // Skips unloaded chunks instead of loading them; a skip still uses up one of the 16
            // tries.
            if (!level.hasChunkAt(new BlockPos(x, j.c.getY(), z))) continue;
            // The heightmap gives the first free y above the column, so subtracting 1 lands on the
            // top block itself.
            BlockPos top = new BlockPos(
                    x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    x, z) - 1, z);
            // only built blocks within 20 blocks of the centre's height
            if (Math.abs(top.getY() - j.c.getY()) <= 20
                    && built(level.getBlockState(top))) {
                at = top;
            }
        }
        if (at != null) blastAt(level, at, j.size, j.plot);
    }

    /** A single blast: removes built blocks in a rough ball around
     * {@code at} and returns how many it took. With a {@code plot}
     * given, the removed blocks are recorded so they can be restored. */
    public static int blastAt(ServerLevel level, BlockPos at, int size) {
        return blastAt(level, at, size, null);
    }
    public static int blastAt(ServerLevel level, BlockPos at, int size,
                               Home.Plot plot) {
        RandomSource r = level.getRandom();
        int gone = 0;
        for (BlockPos q : BlockPos.betweenClosed(at.offset(-size, -size, -size),
                at.offset(size, size, size))) {
            if (gone >= MAX_BLOCKS) break;
            double d2 = q.distSqr(at);
            // a rough ball: the inside goes, the outer shell only partly
            if (d2 > (double) size * size + 0.5) continue;
            if (d2 > (size - 1.0) * (size - 1.0) && r.nextFloat() < 0.4f) continue;
            BlockState s = level.getBlockState(q);
            // Only the block state is recorded, so a block entity's contents could not be put
            // back; such blocks are never removed.
            if (!built(s) || s.hasBlockEntity()) continue;
            if (s.getDestroySpeed(level, q) < 0) continue; // unbreakable
            // Recorded before removal, while the old state can still be read.
            if (plot != null) {
                CompoundTag b = new CompoundTag();
                b.putLong("Pos", q.asLong());
                b.put("State", NbtUtils.writeBlockState(s));
                plot.wreck.add(b);
            }
            // Flag 3 notifies neighbours and sends the change to clients.
            level.setBlock(q, Blocks.AIR.defaultBlockState(), 3); // removed without drops
            gone++;
        }
        // Effects play even when nothing was removed.
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5,
                1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 0.5,
                24, 1.2, 1.0, 1.2, 0.02);
        level.playSound(null, at, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 4f, 0.8f + r.nextFloat() * 0.3f);
        return gone;
    }

    /** Blocks worth removing: not air, fluid, natural or plant blocks,
     * and none of a few natural exceptions such as bedrock or ice. */
    static boolean built(BlockState s) {
        if (s.isAir() || !s.getFluidState().isEmpty() || Battle.natural(s)) {
            return false;
        }
        return !(s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS)
                || s.is(BlockTags.REPLACEABLE) || s.is(BlockTags.FLOWERS)
                || s.is(BlockTags.SAPLINGS))
                && !s.is(Blocks.BEDROCK) && !s.is(Blocks.MOSS_BLOCK)
                && !s.is(Blocks.MUD) && !s.is(Blocks.ICE);
    }
}
