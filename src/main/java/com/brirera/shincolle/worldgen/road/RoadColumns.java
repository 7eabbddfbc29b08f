package com.brirera.shincolle.worldgen.road;

import java.util.Arrays;
import java.util.List;

/**
 * The per-block answer to "what does the road do in this column?" — which walking-top Y, how far
 * from the centreline, what kind/style/bridge, and what the carved skin should blend toward.
 *
 * <p><b>One object per chunk, answered from one pass.</b> {@link #compute} finds the nearest road
 * segment for every column of a padded grid around the chunk, derives the walking-top from it,
 * caps its climb between neighbouring columns, and fills the shoulder beside the surface with a
 * blend from the road's edge level toward the natural terrain height.</p>
 *
 * <p>Columns off the surface and within the shoulder reach blend from the edge level toward
 * {@code natural(x,z)}; bridge columns get no shoulder.</p>
 *
 * <p>Pure data + maths: no {@code BlockState}, tool-safe.</p>
 */
public final class RoadColumns {

    /** Padding around the chunk, in columns, for the padded surface grid. */
    private static final int PAD = 8;
    private static final int PASSES = 6;
    /**
     * Padded grid width: 16 + 2 × PAD.
     */
    private static final int W = 32;

    /** Lower bound of the shoulder width, so low fills don't collapse to a single block's width. */
    private static final double SHOULDER = 9.0;
    /** Upper bound of the shoulder width; also how far past the half-width a shoulder may reach. */
    private static final double SHOULDER_MAX = 15.0;
    /** Full-strength band just off the carved edge, past {@code halfWidth + VERGE}. */
    private static final double VERGE = 1.5;

    /** Terrain is sampled every {@code GRID} columns and bilerped between — 5×5 height calls
     *  instead of 256. */
    private static final int GRID = 4;
    /**
     * Grid points per side: 16 / GRID + 1, because both chunk edges are sampled.
     */
    private static final int GN = 5;

    /**
     * Shared by every chunk with no nearby road: every walk is NaN, any is false and pad is null.
     */
    private static final RoadColumns EMPTY = new RoadColumns(0, 0, List.of());

    public final int x0;
    public final int z0;
    /** The spans near this chunk that the answer was computed from. */
    public final List<RoadNetwork.Road> roads;

    private final float[] walk = new float[256];
    private final float[] shapeW = new float[256];
    private final float[] shapeT = new float[256];
    private final byte[] kind = new byte[256];
    private final byte[] style = new byte[256];
    private final boolean[] bridge = new boolean[256];
    private final float[] off = new float[256];
    private final float[] half = new float[256];
    private final short[] along = new short[256];
    /** The full padded surface, or null when nothing is near. */
    private float[] pad;

    private boolean any = false;

    private RoadColumns(int x0, int z0, List<RoadNetwork.Road> roads) {
        this.x0 = x0; this.z0 = z0; this.roads = roads;
        // NaN walk means no surface; MAX_VALUE offset means no segment came within reach.
        Arrays.fill(walk, Float.NaN);
        Arrays.fill(off, Float.MAX_VALUE);
    }

    /** True when no column of the chunk is shaped by a road. */
    public boolean empty() { return !any; }

    /**
     * lx and lz must be 0..15; the index is lz × 16 + lx.
     */
    private static int i(int lx, int lz) { return (lz << 4) | lx; }

    /** Smoothed walking-top Y of this column's surface, or NaN when there is no surface here. */
    public float walk(int lx, int lz) { return walk[i(lx, lz)]; }

    /** True when this column has a road surface of its own. */
    public boolean road(int lx, int lz) { return !Float.isNaN(walk[i(lx, lz)]); }

    /**
     * The smoothed surface at any column of the padded grid, including ones just outside the chunk.
     * NaN past the pad or where there is no surface.
     */
    public float walkAround(int lx, int lz) {
        if (pad == null || lx < -PAD || lz < -PAD || lx >= 16 + PAD
                || lz >= 16 + PAD) return Float.NaN;
        return pad[(lz + PAD) * W + (lx + PAD)];
    }

    /** 0..1 weight for the shoulder blend, and the walking-top Y it blends toward. */
    public float shapeWeight(int lx, int lz) { return shapeW[i(lx, lz)]; }

    public float shapeTarget(int lx, int lz) { return shapeT[i(lx, lz)]; }

    public int kind(int lx, int lz) { return kind[i(lx, lz)]; }
    public int style(int lx, int lz) { return style[i(lx, lz)]; }
    public boolean bridge(int lx, int lz) { return bridge[i(lx, lz)]; }

    /** Exact distance from the picked span's centreline. */
    public float offset(int lx, int lz) { return off[i(lx, lz)]; }

    public float halfWidth(int lx, int lz) { return half[i(lx, lz)]; }

    public int along(int lx, int lz) { return along[i(lx, lz)]; }

    static RoadColumns compute(RoadNetwork net, int cx, int cz) {
        int bx = cx << 4, bz = cz << 4;
        // The query box is the padded grid widened by SHOULDER_MAX + 1: 8 + 15 + 1 = 24 below, and
        // 15 + 24 = 39 above.
        List<RoadNetwork.Road> roads = net.roadsNear(bx - 24, bz - 24, bx + 39, bz + 39);
        if (roads.isEmpty()) return EMPTY;
        RoadColumns out = new RoadColumns(bx, bz, roads);

        int wx0 = bx - PAD, wz0 = bz - PAD;
        double[] best = new double[W * W];
        Arrays.fill(best, Double.MAX_VALUE);
        double[] y = new double[W * W];
        double[] hw = new double[W * W];
        int[] which = new int[W * W];
        int[] idx = new int[W * W];
        boolean[] br = new boolean[W * W];

        for (int r = 0; r < roads.size(); r++) {
            RoadNetwork.Road road = roads.get(r);
            // Any column closer than this to the segment could still get surface or shoulder, so
            // the whole box around the segment is scanned.
            double reach = road.halfWidth() + SHOULDER_MAX + 1;
            for (int s = 0; s + 1 < road.size(); s++) {
                double ax = road.xs()[s], az = road.zs()[s], qx = road.xs()[s + 1], qz = road.zs()[s + 1];
                int ax0 = (int) Math.floor(Math.min(ax, qx) - reach) - wx0;
                int ax1 = (int) Math.ceil(Math.max(ax, qx) + reach) - wx0;
                int az0 = (int) Math.floor(Math.min(az, qz) - reach) - wz0;
                int az1 = (int) Math.ceil(Math.max(az, qz) + reach) - wz0;
                if (ax1 < 0 || az1 < 0 || ax0 >= W || az0 >= W) continue;
                double dx = qx - ax, dz = qz - az;
                double len2 = dx * dx + dz * dz;
                for (int u = Math.max(0, ax0); u <= Math.min(W - 1, ax1); u++) {
                    for (int v = Math.max(0, az0); v <= Math.min(W - 1, az1); v++) {
                        double px = wx0 + u + 0.5, pz = wz0 + v + 0.5;
                        // A zero-length segment counts as a single point at its start.
                        double t = len2 < 1e-9 ? 0 : Math.max(0, Math.min(1,
                                ((px - ax) * dx + (pz - az) * dz) / len2));
                        double ex = ax + dx * t - px, ez = az + dz * t - pz;
                        double d = Math.sqrt(ex * ex + ez * ez);
                        int c = v * W + u;
                        // On a tie the earlier road or segment keeps the column.
                        if (d >= best[c]) continue;
                        best[c] = d;
                        y[c] = road.ys()[s] + (road.ys()[s + 1] - road.ys()[s]) * t;
                        hw[c] = road.halfWidth();
                        which[c] = r;
                        idx[c] = s + (t > 0.5 ? 1 : 0);
                        br[c] = road.bridge()[s] || road.bridge()[s + 1];
                    }
                }
            }
        }

        // Walking-top on the padded grid, rounded to half blocks. NaN where off the surface.
        float[] wk = new float[W * W];
        Arrays.fill(wk, Float.NaN);
        for (int c = 0; c < wk.length; c++) {
            // Rounding to half blocks: 64.3 becomes 64.5 and 64.2 becomes 64.0.
            if (best[c] <= hw[c]) wk[c] = (float) (Math.round(y[c] * 2) / 2.0);
        }
        // Cap the climb between neighbouring surface columns at 0.5 per block.
        float[] next = new float[W * W];
        // Each pass reads only the previous pass's grid, so scan order doesn't matter, and each
        // pass carries a low column's cap one column further. Six passes reach six columns out.
        for (int pass = 0; pass < PASSES; pass++) {
            System.arraycopy(wk, 0, next, 0, wk.length);
            for (int z = 0; z < W; z++) {
                for (int x = 0; x < W; x++) {
                    int c = z * W + x;
                    if (Float.isNaN(wk[c])) continue;
                    float mx = wk[c];
                    // The cap only ever lowers a column, to at most 0.5 above a surface neighbour.
                    // With neighbours at 64 and 65, the 65 becomes 64.5.
                    if (x > 0 && !Float.isNaN(wk[c - 1])) mx = Math.min(mx, wk[c - 1] + 0.5f);
                    if (x < W - 1 && !Float.isNaN(wk[c + 1])) mx = Math.min(mx, wk[c + 1] + 0.5f);
                    if (z > 0 && !Float.isNaN(wk[c - W])) mx = Math.min(mx, wk[c - W] + 0.5f);
                    if (z < W - 1 && !Float.isNaN(wk[c + W])) mx = Math.min(mx, wk[c + W] + 0.5f);
                    next[c] = mx;
                }
            }
            float[] tmp = wk; wk = next; next = tmp;
        }
        // Kept so walkAround can read the smoothed surface up to PAD columns outside the chunk.
        out.pad = wk;

        // Spread each surface column's rounded level outward (breadth-first), so a shoulder column
        // knows the edge height of the nearest surface it starts from.
        int[] level = new int[W * W];
        Arrays.fill(level, Integer.MIN_VALUE);
        int[] queue = new int[W * W];
        int qh = 0, qt = 0;
        for (int c = 0; c < wk.length; c++) if (!Float.isNaN(wk[c])) {
            level[c] = Math.round(wk[c]);
            queue[qt++] = c;
        }
        while (qh < qt) {
            int c = queue[qh++];
            int u = c % W, v = c / W;
            // Levels spread in 4-neighbour steps, so "nearest" is counted in grid steps, not
            // straight-line distance. On a tie, the surface column queued first (lower index)
            // wins.
            if (u > 0 && level[c - 1] == Integer.MIN_VALUE) { level[c - 1] = level[c]; queue[qt++] = c - 1; }
            if (u < W - 1 && level[c + 1] == Integer.MIN_VALUE) { level[c + 1] = level[c]; queue[qt++] = c + 1; }
            if (v > 0 && level[c - W] == Integer.MIN_VALUE) { level[c - W] = level[c]; queue[qt++] = c - W; }
            if (v < W - 1 && level[c + W] == Integer.MIN_VALUE) { level[c + W] = level[c]; queue[qt++] = c + W; }
        }

        double[] ground = null;     // natural(x,z), lazy: only columns with a shoulder ask
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int c = (lz + PAD) * W + (lx + PAD);
                int ii = i(lx, lz);
                // No segment reached this column, so every field keeps its default and shapeWeight
                // stays 0.
                if (best[c] == Double.MAX_VALUE) continue;

                RoadNetwork.Road road = roads.get(which[c]);
                out.off[ii] = (float) best[c];
                out.half[ii] = (float) hw[c];
                out.along[ii] = (short) idx[c];
                out.kind[ii] = (byte) road.kind();
                out.style[ii] = (byte) road.style();
                out.bridge[ii] = br[c];

                if (!Float.isNaN(wk[c])) {
                    out.walk[ii] = wk[c];
                    out.shapeW[ii] = 1F;
                    out.shapeT[ii] = Math.round(wk[c]);
                    out.any = true;
                    continue;
                }
                // Bridge columns and columns past the widest shoulder are left untouched.
                if (br[c] || best[c] > hw[c] + SHOULDER_MAX) continue;

                // If the padded grid holds no surface at all, fall back to this road's own height,
                // rounded the same way.
                double edge = level[c] != Integer.MIN_VALUE ? level[c]
                        : Math.round((float) (Math.round(y[c] * 2) / 2.0));
                if (ground == null) {
                    ground = new double[GN * GN];
                    Arrays.fill(ground, Double.NaN);
                }
                double nat = natural(net, ground, bx, bz, lx, lz);
                // 1.2 blocks of shoulder per block of height difference, clamped to the bounds.
                double shoulder = Math.min(SHOULDER_MAX, Math.max(SHOULDER, 1.2 * Math.abs(nat - edge)));
                // u is 0 out to halfWidth + VERGE and 1 at halfWidth + shoulder. With hw 2,
                // shoulder 9 and distance 5, u = (5 - 2 - 1.5) / 7.5 = 0.2.
                double u = Math.max(0, (best[c] - hw[c] - VERGE) / (shoulder - VERGE));
                if (!(u < 1)) continue;
                double s = u * u * (3 - 2 * u);
                // The weight stays 1 up to u = 0.75 and falls linearly to 0 at u = 1.
                out.shapeW[ii] = (float) Math.min(1, (1 - u) / 0.25);
                // With edge 64, nat 70 and u 0.2, s = 0.104 and the target is 64.62, which rounds
                // to 65.
                out.shapeT[ii] = Math.round((float) (edge + (nat - edge) * s));
                out.any = true;
            }
        }
        return out;
    }

    private static double natural(RoadNetwork net, double[] ground, int bx, int bz, int lx, int lz) {
        int gx = lx / GRID, gz = lz / GRID;
        double fx = (lx - gx * GRID) / (double) GRID;
        double fz = (lz - gz * GRID) / (double) GRID;
        double a = gridGround(net, ground, bx, bz, gx, gz);
        double b = gridGround(net, ground, bx, bz, gx + 1, gz);
        double c = gridGround(net, ground, bx, bz, gx, gz + 1);
        double d = gridGround(net, ground, bx, bz, gx + 1, gz + 1);
        return (a + (b - a) * fx) + ((c + (d - c) * fx) - (a + (b - a) * fx)) * fz;
    }

    private static double gridGround(RoadNetwork net, double[] ground, int bx, int bz, int gx, int gz) {
        int idx = gz * GN + gx;
        // NaN marks an unsampled grid point, so each point calls height at most once per chunk.
        if (Double.isNaN(ground[idx])) ground[idx] = net.height(bx + gx * GRID, bz + gz * GRID);
        return ground[idx];
    }
}
