package com.brirera.shincolle.worldgen;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Faction territories. The map is carved into {@link #CELL}-block cells,
 * each with a heart; a block belongs to the faction of its nearest heart.
 * Everything is a pure function of the world seed; a marker file in the
 * world folder keeps the mode on once it was chosen.
 */
public final class Territory {

    /** cell edge 2000 blocks, heart strictly inside it */
    public static final int CELL = 2000;
    /** depth of the neutral strip along a border */
    public static final int NEUTRAL = 300;

    /**
     * Kept in the world root; its presence alone turns the mode on.
     */
    private static final String MARK = "shincolle_territories.txt";

    /** whether territory mode is on. Volatile: read from other threads. */
    private static volatile boolean on;

    private Territory() {}

    /** decide once per world */
    public static void start(MinecraftServer server) {
        // Any failure reading the world path or writing the marker leaves the mode off.
        try {
            Path marker = server.getWorldPath(LevelResource.ROOT).resolve(MARK);
            if (Files.exists(marker)) {
                on = true;
                return;
            }
            // only a world that has never ticked turns territory mode on
            boolean fresh = server.getWorldData().overworldData().getGameTime() <= 0L;
            // Written only for fresh worlds, so later starts keep the mode on after the clock has
            // run.
            if (fresh) Files.writeString(marker,
                "the places of the factions follow their lands (Territory)\n");
            on = fresh;
        } catch (Exception e) {
            on = false;
        }
    }

    public static boolean on() {
        return on;
    }

    /** overrides the decision */
    public static void set(boolean value) {
        on = value;
    }

    private static long mix(long seed, int i, int j) {
        // Multiplying the int by a long constant promotes it to long, so negative indices mix
        // without overflow into int.
        long h = seed ^ (i * 0x9E3779B97F4A7C15L) ^ (j * 0xC2B2AE3D27D4EB4FL);
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC55L;
        h ^= h >>> 33;
        return h;
    }

    /** heart of cell (i, j) as {x, z, faction}; the nine cells around the
     * origin alternate factions, the others are hashed */
    private static long[] heart(long seed, int i, int j) {
        long h = mix(seed, i, j);
        // The offset is 333 plus 0..1332, so a heart lies 333..1665 blocks into its cell; for i =
        // 1, x falls in 2333..3665.
        long cx = i * (long) CELL + CELL / 6 + Math.floorMod(h, 1333);
        long cz = j * (long) CELL + CELL / 6 + Math.floorMod(h >>> 20, 1333);
        // The 3x3 cells around the origin form a checkerboard: (0,0) is faction 0 and (1,0) is
        // faction 1. floorMod keeps negative sums at 0 or 1.
        long f = Math.abs(i) <= 1 && Math.abs(j) <= 1 ? Math.floorMod(i + j, 2) : (h >>> 50) & 1;
        return new long[] { cx, cz, f };
    }

    /** the faction of the heart nearest to this block */
    public static int faction(long seed, int x, int z) {
        return (int) nearest(seed, x, z)[2];
    }

    /** distance from the nearest border with another faction: 0 on the
     * border itself, growing into the owner's land, Double.MAX_VALUE when
     * no foreign heart is nearby. Uses the bisector between the own heart
     * and each foreign heart. */
    public static double border(long seed, int x, int z) {
        long[] own = nearest(seed, x, z);
        // floorDiv maps negative coordinates into cell -1 and below, not cell 0.
        int ci = Math.floorDiv(x, CELL), cj = Math.floorDiv(z, CELL);
        double best = Double.MAX_VALUE;
        double d0 = sq(x - own[0], z - own[1]);
        for (int i = ci - 2; i <= ci + 2; i++) for (int j = cj - 2; j <= cj + 2; j++) {
            long[] h = heart(seed, i, j);
            if (h[2] == own[2]) continue;
            double len = Math.sqrt(sq(h[0] - own[0], h[1] - own[1]));
            // skip coincident hearts
            if (len < 1) continue;
            // Signed distance to the perpendicular bisector. With the own heart at 0, the foreign
            // heart at 1000 and the block at 200: (640000 - 40000) / 2000 = 300, the gap to the
            // bisector at 500.
            double d = (sq(x - h[0], z - h[1]) - d0) / (2 * len);
            if (d < best) best = d;
        }
        return best;
    }

    private static long[] nearest(long seed, int x, int z) {
        int ci = Math.floorDiv(x, CELL), cj = Math.floorDiv(z, CELL);
        long[] best = null;
        double bd = Double.MAX_VALUE;
        // Strict < keeps the first heart found when two are equally near.
        for (int i = ci - 1; i <= ci + 1; i++) for (int j = cj - 1; j <= cj + 1; j++) {
            long[] h = heart(seed, i, j);
            double d = sq(x - h[0], z - h[1]);
            if (d < bd) { bd = d; best = h; }
        }
        return best;
    }

    private static double sq(double a, double b) {
        return a * a + b * b;
    }
}
