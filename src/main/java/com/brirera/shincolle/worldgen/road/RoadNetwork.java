package com.brirera.shincolle.worldgen.road;

import com.brirera.shincolle.handler.ConfigHandler;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.LogHelper;
import com.brirera.shincolle.worldgen.terrain.TerrainProbe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Roads between sites, planned per level. Every connection is a weighted grid search over
 * the terrain height toward the other site's gate, then smoothed, resampled and given an
 * elevation profile.
 */
public final class RoadNetwork {

    public static final int ROAD = 0;
    public static final int HIGHWAY = 1;

    /** endpoints belong to different factions. */
    public static final int STYLE_NEUTRAL = 0;
    /** both endpoints belong to faction 0. */
    public static final int STYLE_ABYSS = 1;
    /** both endpoints belong to the same faction other than 0. */
    public static final int STYLE_KANMUSU = 2;

    /** link sites within this range. */
    private static final int LINK_RANGE = 1000;

    /** range of the long link between two major sites. */
    private static final int HIGHWAY_RANGE = 1600;

    /** grid cell size of the pathfinder, in blocks. */
    private static final int GRID = 8;

    /**
     * The planned road itself: a smooth polyline at ~2 block stations, an elevation per
     * station that follows the terrain, and a bridge mask.
     */
    public record Road(String id, int kind, int style, double[] xs, double[] zs, double[] ys,
                       boolean[] bridge, double halfWidth,
                       double minX, double maxX, double minZ, double maxZ) {
        public int size() {
            return xs.length;
        }
    }

    /**
     * A link is one site's candidate spokes. Its box is the union of a square of half-size 96 plus
     * keep-out around each endpoint, so links far from a query can be skipped before any road is
     * traced.
     */
    private record Link(SiteIndex.Site a, List<SiteIndex.Site> to, double minX, double maxX, double minZ, double maxZ) {}

    /**
     * Weak keys let a network be dropped along with its level. WeakHashMap is not thread-safe, so
     * it is only reached through the synchronized of().
     */
    private static final Map<ServerLevel, RoadNetwork> NETS = new WeakHashMap<>();

    final WeakReference<ServerLevel> level;
    final SiteIndex sites;
    private final ChunkGenerator generator;
    private final RandomState random;
    final int sea;

    /** computed roads - an empty result means no buildable corridor exists. */
    private final ConcurrentHashMap<String, CompletableFuture<Optional<Road>>> roads = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<String, List<Link>> links = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<Long, Integer> heights = new ConcurrentHashMap<>();

    /**
     * Kept apart from heights because both are keyed by the same x,z but hold different kinds of
     * height.
     */
    private final ConcurrentHashMap<Long, Integer> coarse = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<Long, RoadColumns> columns = new ConcurrentHashMap<>();

    public static synchronized RoadNetwork of(ServerLevel level) {
        return NETS.computeIfAbsent(level, RoadNetwork::new);
    }

    private RoadNetwork(ServerLevel level) {
        this.level = new WeakReference<>(level);
        this.sites = SiteIndex.of(level);
        this.generator = level.getChunkSource().getGenerator();
        this.random = level.getChunkSource().randomState();
        this.sea = generator.getSeaLevel();
    }

    /** walkable ground, cached. */
    public int height(int x, int z) {
        return probe(heights, 60000, x, z, true);
    }

    /** the floor height used by the pathfinder's grid, cached. */
    private int coarse(int x, int z) {
        return probe(coarse, 150000, x, z, false);
    }

    private int probe(ConcurrentHashMap<Long, Integer> cache, int max, int x, int z, boolean real) {
        // x goes in the high 32 bits and z in the low 32; the mask stops a negative z from
        // sign-extending over x. Example: x=1, z=-1 gives 0x1_FFFFFFFF.
        long k = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        Integer h = cache.get(k);
        if (h == null) {
            // Past max entries the whole cache is emptied rather than evicted; values are simply
            // probed again on demand.
            if (cache.size() > max) {
                cache.clear();
            }
            TerrainProbe p = TerrainProbe.of(random, level.get());
            int f = real ? p.ground(x, z) : p.floor(x, z);
            // A negative probe result falls back to the generator's ocean-floor heightmap.
            h = f >= 0 ? f : generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level.get(), random);
            cache.put(k, h);
        }
        return h;
    }

    // ---- the column plan of one chunk, cached per chunk ----

    public RoadColumns columns(int cx, int cz) {
        if (!ConfigHandler.worldRoads) {
            // Null when roads are turned off, so callers must check for it.
            return null;
        }
        long k = ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
        RoadColumns c = columns.get(k);
        if (c == null) {
            // Computed outside any lock, so two threads may build the same chunk's plan; the later
            // put wins.
            c = RoadColumns.compute(this, cx, cz);
            if (columns.size() > 1500) {
                columns.clear();
            }
            columns.put(k, c);
        }
        return c;
    }

    // ---- the network ----

    /** computed roads whose bounds touch a rectangle. */
    public List<Road> roadsNear(int x0, int z0, int x1, int z1) {
        List<Road> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Widened by the link range, since a site outside the rectangle can still own a link that
        // crosses it.
        for (SiteIndex.Site a : sites.sites(x0 - LINK_RANGE - 100, z0 - LINK_RANGE - 100, x1 + LINK_RANGE + 100, z1 + LINK_RANGE + 100)) {
            for (Link l : links(a)) {
                // The link box gets 24 blocks of slack and the traced road's bounds get 16. seen
                // drops a road reached from both of its ends, since its id does not depend on
                // direction.
                if (l.maxX + 24 < x0 || l.minX - 24 > x1 || l.maxZ + 24 < z0 || l.minZ - 24 > z1) {
                    continue;
                }
                Road r = road(l);
                if (r != null && r.maxX + 16 >= x0 && r.minX - 16 <= x1 && r.maxZ + 16 >= z0 && r.minZ - 16 <= z1 && seen.add(r.id)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    // ---- internals ----

    private static double dist(SiteIndex.Site a, SiteIndex.Site b) {
        return Math.hypot(a.x() - b.x(), a.z() - b.z());
    }

    /**
     * One site's road links, decided once and cached: a link toward the up to three
     * nearest sites in range, and for major sites also a long link to the nearest other
     * major site within highway range, unless that one is already the nearest neighbour.
     */
    private List<Link> links(SiteIndex.Site a) {
        List<Link> cached = links.get(a.id());
        if (cached != null) {
            return cached;
        }
        List<SiteIndex.Site> near = new ArrayList<>();
        for (SiteIndex.Site b : sites.sites((int) a.x() - LINK_RANGE, (int) a.z() - LINK_RANGE, (int) a.x() + LINK_RANGE, (int) a.z() + LINK_RANGE)) {
            if (!b.id().equals(a.id()) && dist(a, b) < LINK_RANGE) {
                near.add(b);
            }
        }
        // Nearest first, so subList takes the three closest and road(Link) tries them in that
        // order.
        near.sort((p, q) -> Double.compare(dist(a, p), dist(a, q)));
        List<Link> out = new ArrayList<>();
        if (!near.isEmpty()) {
            out.add(link(a, near.subList(0, Math.min(3, near.size()))));
        }
        if (a.info().major()) {
            SiteIndex.Site best = null;
            for (SiteIndex.Site b : sites.sites((int) a.x() - HIGHWAY_RANGE, (int) a.z() - HIGHWAY_RANGE, (int) a.x() + HIGHWAY_RANGE, (int) a.z() + HIGHWAY_RANGE)) {
                if (b.id().equals(a.id()) || !b.info().major() || dist(a, b) > HIGHWAY_RANGE) {
                    continue;
                }
                if (best == null || dist(a, b) < dist(a, best)) {
                    best = b;
                }
            }
            // No separate highway link when the nearest major site is already the first spoke of
            // the short link.
            if (best != null && (near.isEmpty() || !near.get(0).id().equals(best.id()))) {
                out.add(link(a, List.of(best)));
            }
        }
        // Past 6000 entries the whole cache is emptied and links are decided again on demand.
        if (links.size() > 6000) {
            links.clear();
        }
        links.put(a.id(), out);
        return out;
    }

    private static Link link(SiteIndex.Site a, List<SiteIndex.Site> to) {
        // 96 matches the margin of the search grid in trace. Example: keepOut 20 gives a half-size
        // of 116.
        double m = 96 + a.info().keepOut();
        double minX = a.x() - m, maxX = a.x() + m, minZ = a.z() - m, maxZ = a.z() + m;
        for (SiteIndex.Site b : to) {
            double mb = 96 + b.info().keepOut();
            minX = Math.min(minX, b.x() - mb);
            maxX = Math.max(maxX, b.x() + mb);
            minZ = Math.min(minZ, b.z() - mb);
            maxZ = Math.max(maxZ, b.z() + mb);
        }
        return new Link(a, to, minX, maxX, minZ, maxZ);
    }

    /** a link's road: toward the nearest spoke that can actually be traced. */
    private Road road(Link l) {
        for (SiteIndex.Site b : l.to) {
            Road r = road(l.a, b);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    private Road road(SiteIndex.Site a, SiteIndex.Site b) {
        // computed once per path - the pair is ordered by id; concurrent asks wait for the one planner
        boolean first = a.id().compareTo(b.id()) < 0;
        SiteIndex.Site p = first ? a : b, q = first ? b : a;
        String id = p.id() + ">" + q.id();
        // Clearing drops whole results; a thread already holding a future still joins it.
        if (roads.size() > 1200) {
            roads.clear();
        }
        CompletableFuture<Optional<Road>> f = roads.get(id);
        if (f == null) {
            CompletableFuture<Optional<Road>> mine = new CompletableFuture<>();
            // Only the thread whose future went in traces; every other thread joins that future.
            f = roads.putIfAbsent(id, mine);
            if (f == null) {
                f = mine;
                Road r = null;
                try {
                    r = trace(p, q, id);
                } catch (Exception e) {
                    LogHelper.info("WARN: road " + id + " failed: " + e);
                }
                mine.complete(Optional.ofNullable(r));
            }
        }
        return f.join().orElse(null);
    }

    private Road trace(SiteIndex.Site a, SiteIndex.Site b, String id) {
        boolean highway = a.info().major() && b.info().major();
        // endpoints: each site's gate facing the other site
        double[] start = a.info().gate(b.x(), b.z()), end = b.info().gate(a.x(), a.z());

        // search grid over the endpoints' bounding box plus a margin
        int g = GRID;
        // The 96-block margin lets the path bow around obstacles beyond the endpoints' own box.
        int x0 = (int) Math.floor(Math.min(start[0], end[0])) - 96;
        int z0 = (int) Math.floor(Math.min(start[1], end[1])) - 96;
        int x1 = (int) Math.ceil(Math.max(start[0], end[0])) + 96;
        int z1 = (int) Math.ceil(Math.max(start[1], end[1])) + 96;
        // Example: a box 400 blocks wide gives 400/8+1 = 51 columns.
        int nx = (x1 - x0) / g + 1, nz = (z1 - z0) / g + 1;
        // Gathered 160 beyond the grid so the keep-out squares of sites just outside it still
        // count.
        List<SiteIndex.Site> all = sites.sites(x0 - 160, z0 - 160, x1 + 160, z1 + 160);

        double[] h = new double[nx * nz];
        // NaN marks a cell whose height has not been probed yet; heights are filled lazily.
        Arrays.fill(h, Double.NaN);
        int si = node(start, x0, z0, g, nx, nz), gi = node(end, x0, z0, g, nx, nz);

        double[] cost = new double[nx * nz];
        Arrays.fill(cost, Double.MAX_VALUE);
        int[] from = new int[nx * nz];
        Arrays.fill(from, -1);
        boolean[] closed = new boolean[nx * nz];
        // Entries are {priority, node}, with ties broken by node index. Stale entries are skipped
        // through closed.
        PriorityQueue<double[]> open = new PriorityQueue<>((p, q) -> p[0] != q[0] ? Double.compare(p[0], q[0]) : Double.compare(p[1], q[1]));
        cost[si] = 0;
        open.add(new double[] {0, si});
        double gx = x0 + gi % nx * (double) g, gz = z0 + gi / nx * (double) g;

        int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
        double slopeMax = highway ? 0.30 : 0.45;

        while (!open.isEmpty()) {
            int cur = (int) open.poll()[1];
            if (closed[cur]) {
                continue;
            }
            closed[cur] = true;
            if (cur == gi) {
                break;
            }
            int ci = cur % nx, cj = cur / nx;
            double hc = gridHeight(h, cur, x0, z0, g, nx);
            for (int[] st : steps) {
                int ni = ci + st[0], nj = cj + st[1];
                if (ni < 0 || nj < 0 || ni >= nx || nj >= nz) {
                    continue;
                }
                int nb = nj * nx + ni;
                if (closed[nb]) {
                    continue;
                }
                double wx = x0 + ni * (double) g, wz = z0 + nj * (double) g;
                double hn = gridHeight(h, nb, x0, z0, g, nx);
                // A diagonal step is about 8 x 1.414 = 11.3 blocks long.
                double d = st[0] != 0 && st[1] != 0 ? g * 1.414 : g;
                double slope = Math.abs(hn - hc) / d;
                // climbing costs extra, steep steps and water cost more
                double c = d * (1 + (highway ? 14 : 8) * slope * slope) + (slope > slopeMax ? d * 10 : 0);
                if (hn < sea + 0.5) {
                    c += d * (highway ? 3 : 5);
                }
                // Only the first keep-out square that contains the cell is charged, because of the
                // break. The road's own two sites are free within 1.5 cells (12 blocks) of their
                // gate, so the path can leave it.
                for (SiteIndex.Site o : all) {
                    double ko = o.info().keepOut() + 6;
                    boolean own = o.id().equals(a.id()) || o.id().equals(b.id());
                    if (Math.abs(wx - o.x()) < ko && Math.abs(wz - o.z()) < ko) {
                        // inside a site's keep-out square - heavily penalised, except near this road's own gate
                        if (!own || Math.hypot(wx - (own && o.id().equals(a.id()) ? start[0] : end[0]),
                                wz - (own && o.id().equals(a.id()) ? start[1] : end[1])) > g * 1.5) {
                            c += d * 60;
                        }
                        break;
                    }
                }
                double next = cost[cur] + c;
                if (next < cost[nb]) {
                    cost[nb] = next;
                    from[nb] = cur;
                    // The heuristic is the straight distance to the goal. Every step costs at
                    // least its length, so it never overestimates.
                    open.add(new double[] {next + Math.hypot(wx - gx, wz - gz), nb});
                }
            }
        }
        // -1 means the goal was never reached; when both gates snap to one node, the path is just
        // the two gates.
        if (from[gi] == -1 && gi != si) {
            return null; // no buildable corridor exists at all
        }

        // unwind the path, then smooth it with three corner-cutting passes
        List<double[]> pts = new ArrayList<>();
        // Built backward from the goal. The exact gate points stand in for the start and goal grid
        // nodes.
        pts.add(end);
        for (int cur = from[gi]; cur != -1 && cur != si; cur = from[cur]) {
            pts.add(new double[] {x0 + cur % nx * (double) g, z0 + cur / nx * (double) g});
        }
        pts.add(start);
        Collections.reverse(pts);
        // Corner cutting keeps both ends and turns m points into 2(m-1)+2 points each pass; 5
        // points become 10.
        for (int pass = 0; pass < 3; pass++) {
            List<double[]> sm = new ArrayList<>();
            sm.add(pts.get(0));
            for (int i = 0; i + 1 < pts.size(); i++) {
                double[] p = pts.get(i), q = pts.get(i + 1);
                sm.add(new double[] {p[0] * 0.75 + q[0] * 0.25, p[1] * 0.75 + q[1] * 0.25});
                sm.add(new double[] {p[0] * 0.25 + q[0] * 0.75, p[1] * 0.25 + q[1] * 0.75});
            }
            sm.add(pts.get(pts.size() - 1));
            pts = sm;
        }

        // resample at a constant 2 block station
        List<double[]> even = new ArrayList<>();
        even.add(pts.get(0));
        // carry is the distance already walked since the last station, so spacing stays 2 across
        // segment joins. Example: a 5-block segment places stations at 2 and 4 and leaves carry 1,
        // so the next segment starts at s=1.
        double carry = 0;
        for (int i = 0; i + 1 < pts.size(); i++) {
            double[] p = pts.get(i), q = pts.get(i + 1);
            double seg = Math.hypot(q[0] - p[0], q[1] - p[1]);
            if (seg < 1e-6) {
                continue;
            }
            double s = 2 - carry;
            while (s <= seg) {
                double k = s / seg;
                even.add(new double[] {p[0] + (q[0] - p[0]) * k, p[1] + (q[1] - p[1]) * k});
                s += 2;
            }
            carry = seg - (s - 2);
        }
        // The final point is always kept, so the last gap may be under 2 blocks.
        even.add(pts.get(pts.size() - 1));
        int n = even.size() - 1;

        // reject paths that are too short or far longer than the straight line
        double straight = Math.hypot(end[0] - start[0], end[1] - start[1]);
        // n counts 2-block intervals. Example: a 100-block straight line allows a path of up to
        // 380 blocks.
        if (n < 2 || n * 2 > straight * 3 + 80) {
            return null;
        }

        double[] xs = new double[n + 1], zs = new double[n + 1], raw = new double[n + 1];
        boolean[] bridge = new boolean[n + 1];
        int wet = 0, run = 0, worst = 0;
        for (int i = 0; i <= n; i++) {
            xs[i] = even.get(i)[0];
            zs[i] = even.get(i)[1];
            // Uses the real walkable height, not the pathfinder's coarse floor.
            raw[i] = height((int) Math.floor(xs[i]), (int) Math.floor(zs[i]));
            // the endpoints are never bridges, they sit on the sites
            bridge[i] = i > 0 && i < n && raw[i] < sea + 0.5;
            if (bridge[i]) {
                wet++;
                run++;
                worst = Math.max(worst, run);
            } else {
                run = 0;
            }
        }
        // too much open water, or too long a single crossing, is not a road
        if (wet > n * 0.45 || worst > (highway ? 80 : 50)) {
            return null;
        }

        // smooth elevations, then pin both ends to their sites
        double[] ys = new double[n + 1];
        // A moving mean over ±win stations of dry samples only, so water heights never drag the
        // deck down. Decks start at sea+3 and ground at no lower than sea+1.
        int win = highway ? 10 : 6;
        for (int i = 0; i <= n; i++) {
            double sum = 0;
            int cnt = 0;
            for (int j = Math.max(0, i - win); j <= Math.min(n, i + win); j++) {
                if (!bridge[j]) {
                    sum += raw[j];
                    cnt++;
                }
            }
            ys[i] = bridge[i] ? sea + 3 : (cnt == 0 ? sea + 1 : Math.max(sea + 1, sum / cnt));
        }
        ys[0] = a.info().floor();
        ys[n] = b.info().floor();
        // limit the climb rate outward from both ends, keeping bridge samples above the sea
        double step = highway ? 0.25 : 0.50;
        // The ends are never changed, so the clamp spreads out from the pinned site floors: at
        // most 0.5 per 2-block station (1 in 4) for a road, 0.25 (1 in 8) for a highway. Bridges
        // are lifted back to sea+2 after each pass, which can leave a steeper step beside them.
        for (int pass = 0; pass < 4; pass++) {
            for (int i = 1; i < n; i++) {
                ys[i] = Math.max(ys[i - 1] - step, Math.min(ys[i - 1] + step, ys[i]));
            }
            for (int i = n - 1; i > 0; i--) {
                ys[i] = Math.max(ys[i + 1] - step, Math.min(ys[i + 1] + step, ys[i]));
            }
            for (int i = 1; i < n; i++) {
                if (bridge[i]) {
                    ys[i] = Math.max(ys[i], sea + 2);
                }
            }
        }

        // These bounds are what roadsNear tests against its rectangle.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (int i = 0; i <= n; i++) {
            minX = Math.min(minX, xs[i]);
            maxX = Math.max(maxX, xs[i]);
            minZ = Math.min(minZ, zs[i]);
            maxZ = Math.max(maxZ, zs[i]);
        }
        // same faction on both ends picks that faction's style, mixed ends are neutral
        int fa = a.info().siteFaction(), fb = b.info().siteFaction();
        int style = fa == fb ? (fa == FactionHelper.ABYSSAL ? STYLE_ABYSS : STYLE_KANMUSU) : STYLE_NEUTRAL;
        return new Road(id, highway ? HIGHWAY : ROAD, style, xs, zs, ys, bridge,
                highway ? 5 : 3.2,
                minX, maxX, minZ, maxZ);
    }

    private static int node(double[] p, int x0, int z0, int g, int nx, int nz) {
        // Rounds to the nearest cell and clamps into the grid, so a gate just outside the box
        // still gets a node.
        int i = (int) Math.max(0, Math.min(nx - 1, Math.round((p[0] - x0) / g)));
        int j = (int) Math.max(0, Math.min(nz - 1, Math.round((p[1] - z0) / g)));
        return j * nx + i;
    }

    private double gridHeight(double[] h, int idx, int x0, int z0, int g, int nx) {
        if (Double.isNaN(h[idx])) {
            // Probed at the cell's corner in world blocks.
            h[idx] = coarse(x0 + idx % nx * g, z0 + idx / nx * g);
        }
        return h[idx];
    }
}
