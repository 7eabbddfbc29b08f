/*
 * Plans and builds one walled city piece in local coordinates, where u and v run horizontally from
 * the city centre and y=0 is the first layer above the ground layer at y=-1. A Plan is requested
 * from the piece through a supplier that builds it from the piece's seed: it sets the palette, the
 * wobbling wall outline and a grid of typed lots. build then draws the ground, the curtain wall,
 * the plaza with its hall, each lot's building and finally the residents. Every random choice
 * comes from a Random seeded by the piece or lot seed, so the same piece always yields the same
 * city.
 */
package com.brirera.shincolle.worldgen;

import com.brirera.shincolle.block.BlockCommandPost;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.utility.FactionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * City pieces. Each city has its own plot map (wall shape, blocks, size scaled by
 * piece size) and a block palette per faction. Every city also gets a small
 * permanent population.
 */
public final class CityBuilder {
    /**
     * Holds only static builders, so it is never instantiated.
     */
    private CityBuilder() {}

    /** Plot cell size in blocks. */
    private static final int CELL = 24;
    /** Central plaza half-size. */
    private static final int PLAZA = 22;
    /** Main hall half-size. */
    private static final int HALL = 11;

    /**
     * Each kind maps to one builder method in build; pick chooses a kind from the lot's distance
     * to the centre, and the kind also fixes the floor count.
     */
    enum Kind { TOWER, ROUND, APARTMENT, SHOPS, PARK, MARKET, TEMPLE, BARRACKS, HOUSES, WAREHOUSE, FARM }

    /** A plot. u0,v0..u1,v1 are local footprint corners, floors = stories. */
    record Lot(int i, int j, int u0, int v0, int u1, int v1, Kind kind, int floors, int seed, Direction door) {}

    /** One city, planned once and shared by every part. */
    static final class Plan {
        /**
         * Copied from the piece; it selects the palette, the ground blocks and the faction passed
         * to every spawn.
         */
        final int faction;
        /**
         * Nominal wall radius from the piece size; it sets both the grid extent and the wall
         * outline in edge.
         */
        final int radius;
        final Palette pal;
        /** Perimeter wall shape: radius * (0.9 + 0.08 * sum over n of amp[n] * cos(n*angle + phase[n])). */
        final double[] amp = new double[5];
        /**
         * Indices 1 to 4 are filled and read; index 0 of this array and of amp is never touched.
         */
        final double[] phase = new double[5];
        /**
         * Filled by the constructor in grid order, with i outer and j inner; required kinds are
         * then forced by replacing entries in place.
         */
        final List<Lot> lots = new ArrayList<>();
        /** Dark cities get broken towers and dripstone. */
        final boolean abyss;
        /**
         * One Random drives the whole plan, in this order: palette, wall harmonics, one kind and
         * seed per lot plus a floor draw for towers and apartments, then the forced kinds.
         * Inserting or removing any draw changes every later result for the same seed.
         */
        Plan(SitePiece p) {
            Random r = new Random(p.seed);
            this.faction = p.faction;
            this.abyss = p.faction == FactionHelper.ABYSSAL;
            // The palette is built first, so its draws come before the wall shape.
            this.radius = SitePiece.cityRadius(p.size);
            this.pal = new Palette(p.faction, r);
            // amp[k] lies in [0, 1/k), so higher harmonics are weaker. The sum of the amplitudes
            // stays below about 2.08, which keeps edge between roughly 0.73 and 1.07 times the
            // radius.
            for (int k = 1; k < 5; k++) {
                this.amp[k] = r.nextDouble() / k;
                this.phase[k] = r.nextDouble() * Math.PI * 2;
            }
            // n cells on each side of the centre; radius 100 gives n=5 and i from -5 to 4,
            // covering -120..119 blocks. That is wider than the wall, so lotInside decides which
            // cells are kept.
            int n = radius / CELL + 1;
            List<Lot> all = new ArrayList<>();
            for (int i = -n; i < n; i++) for (int j = -n; j < n; j++) {
                // Each footprint is inset by the street half-width of its own boundary plus one.
                // For i=0, u runs 4..21; for i=-1, it runs -21..-4. The gap -3..3 is exactly where
                // street reports the central boulevard.
                int u0 = i * CELL + half(i) + 1;
                int u1 = (i + 1) * CELL - half(i + 1) - 1;
                int v0 = j * CELL + half(j) + 1;
                int v1 = (j + 1) * CELL - half(j + 1) - 1;
                // Cells with any corner outside the wall margin or inside the plaza clearance get
                // no lot.
                if (!lotInside(u0, v0, u1, v1)) continue;
                // Distance of the lot centre as a fraction of the radius: 0 at the centre and
                // about 0.9 near the wall. pick uses 0.45 and 0.75 to split the inner, middle and
                // outer districts.
                double d = Math.hypot((u0 + u1) / 2.0, (v0 + v1) / 2.0) / radius;
                Kind k = pick(r, d);
                // Floor draws only happen for towers and apartments. Inner towers get 6..14 floors
                // and other towers 6..10, round towers 8..16, apartments 4..6; shops and barracks
                // get 2, everything else 1.
                int floors = switch (k) {
                    case TOWER -> 6 + r.nextInt(d < 0.45 ? 9 : 5);
                    case ROUND -> 8 + r.nextInt(9);
                    case APARTMENT -> 4 + r.nextInt(3);
                    case SHOPS, BARRACKS -> 2;
                    default -> 1;
                };
                // The door rule below uses this centre. The door faces back toward the city centre
                // along the larger offset: a lot east of centre (cu > 0) gets WEST. Ties pick
                // NORTH or SOUTH.
                double cu = (u0 + u1) / 2.0, cv = (v0 + v1) / 2.0;
                // door faces the plot's dominant axis from the center
                Direction door = Math.abs(cu) > Math.abs(cv)
                    ? (cu > 0 ? Direction.WEST : Direction.EAST)
                    : (cv > 0 ? Direction.NORTH : Direction.SOUTH);
                // Each lot takes its own seed from the plan stream; the builders and spawns reuse
                // it, so one lot's shape does not depend on the others.
                all.add(new Lot(i, j, u0, v0, u1, v1, k, floors, r.nextInt(), door));
            }
            lots.addAll(all);
            // every city has soldiers, food, and a chapel site
            for (Kind must : new Kind[] {Kind.BARRACKS, Kind.MARKET, Kind.TEMPLE}) {
                // Checked once for each required kind, in the order barracks, market, temple.
                boolean has = lots.stream().anyMatch(l -> l.kind() == must);
                // When a required kind is missing, a random lot is chosen to become it. With no
                // lots at all, nothing is forced.
                if (!has && !lots.isEmpty()) {
                    int idx = r.nextInt(lots.size());
                    // Steps forward with wraparound so the replacement does not overwrite an
                    // earlier forced or naturally required lot. The walk is capped at lots.size()
                    // steps; if every lot is already one of the three kinds, the lot it stops on
                    // is replaced anyway.
                    for (int t = 0; t < lots.size() && (lots.get(idx).kind() == Kind.BARRACKS
                            || lots.get(idx).kind() == Kind.MARKET || lots.get(idx).kind() == Kind.TEMPLE); t++)
                        idx = (idx + 1) % lots.size();
                    // The replacement keeps the footprint, seed and door. Its floor count is 2 for
                    // barracks and 1 otherwise, matching the floor switch above.
                    Lot old = lots.get(idx);
                    lots.set(idx, new Lot(old.i(), old.j(), old.u0(), old.v0(), old.u1(), old.v1(),
                        must, must == Kind.BARRACKS ? 2 : 1, old.seed(), old.door()));
                }
            }
        }

        /** The central boulevards are wider. */
        private static int half(int k) { return k == 0 ? 3 : 2; }

        /** District weighting by distance from the center. */
        private static Kind pick(Random r, double d) {
            // One draw from 0..99; the cumulative thresholds below give percentage shares per
            // district.
            int x = r.nextInt(100);
            // Inner district: tower 34%, round tower 22%, shops 16%, apartment 12%, park 16%.
            if (d < 0.45) return x < 34 ? Kind.TOWER : x < 56 ? Kind.ROUND : x < 72 ? Kind.SHOPS
                                : x < 84 ? Kind.APARTMENT : Kind.PARK;
            // Middle district: apartment 34%, shops 18%, market 10%, park 14%, temple 6%, barracks
            // 10%, tower 8%.
            if (d < 0.75) return x < 34 ? Kind.APARTMENT : x < 52 ? Kind.SHOPS : x < 62 ? Kind.MARKET
                                : x < 76 ? Kind.PARK : x < 82 ? Kind.TEMPLE : x < 92 ? Kind.BARRACKS : Kind.TOWER;
            // Outer district: houses 40%, apartment 18%, park 14%, warehouse 10%, farm 10%,
            // barracks 8%.
            return x < 40 ? Kind.HOUSES : x < 58 ? Kind.APARTMENT : x < 72 ? Kind.PARK
                : x < 82 ? Kind.WAREHOUSE : x < 92 ? Kind.FARM : Kind.BARRACKS;
        }

        /** Perimeter radial distance at this angle. */
        double edge(double angle) {
            // Sums the four cosine harmonics at this angle; the result scales the wall radius
            // around 0.9 of the nominal value.
            double s = 0;
            for (int k = 1; k < 5; k++) s += amp[k] * Math.cos(k * angle + phase[k]);
            return radius * (0.90 + 0.08 * s);
        }

        /**
         * Compares the distance from the centre with the wall edge at the same angle, less the
         * margin. A negative margin reaches past the wall, as ground does with -1.
         */
        boolean inside(double u, double v, double margin) {
            return Math.hypot(u, v) < edge(Math.atan2(v, u)) - margin;
        }

        /**
         * Only the four corners are tested; the edges between them are not sampled.
         */
        boolean lotInside(int u0, int v0, int u1, int v1) {
            // all four corners inside the wall and clear of the plaza
            if (!inside(u0, v0, 6) || !inside(u1, v0, 6) || !inside(u0, v1, 6) || !inside(u1, v1, 6)) return false;
            // Any corner closer than 25 blocks to the centre rejects the lot. The cell at i=j=0,
            // with corner (4,4) about 5.7 from the centre, is always dropped.
            for (double[] c : new double[][] {{u0, v0}, {u1, v0}, {u0, v1}, {u1, v1}})
                if (Math.hypot(c[0], c[1]) < PLAZA + 3) return false;
            return true;
        }

        /** Boulevards run between plots and along the plaza axes. */
        static boolean street(int u, int v) {
            // floorDiv keeps the cell index correct for negative coordinates, so au and av always
            // fall in 0..23. For u=-2: iu=-1, au=22, and 24-22=2 <= half(0)=3, so it is street.
            int iu = Math.floorDiv(u, CELL), iv = Math.floorDiv(v, CELL);
            int au = u - iu * CELL, av = v - iv * CELL;
            return au <= half(iu) || CELL - au <= half(iu + 1)
                || av <= half(iv) || CELL - av <= half(iv + 1);
        }

        /** The two through-avenues (not the narrow side streets). */
        static boolean avenue(int u, int v) { return Math.abs(u) <= 3 || Math.abs(v) <= 3; }
    }

    /**
     * Order matters: ground clears every non-air block from y=0 to 33 inside the wall, so running
     * it after the wall or buildings would erase them. plaza and the lots then write over the
     * paving that ground laid.
     */
    public static void build(SitePiece p, Build b) {
        Plan pl = p.plan(() -> new Plan(p));
        // Same square half-size that ground and wall scan.
        int R = pl.radius + 2;
        ground(pl, b);
        wall(pl, b);
        plaza(pl, b);
        for (Lot l : pl.lots) {
            // Lots whose footprint plus a 2-block margin does not touch the area this Build
            // reports are skipped. Residents are still placed for all lots afterwards.
            if (!b.touches(l.u0() - 2, l.v0() - 2, l.u1() + 2, l.v1() + 2)) continue;
            switch (l.kind()) {
                case TOWER -> tower(pl, b, l);
                case ROUND -> roundTower(pl, b, l);
                case APARTMENT -> apartment(pl, b, l);
                case SHOPS -> shops(pl, b, l);
                case PARK -> park(pl, b, l);
                case MARKET -> market(pl, b, l);
                case TEMPLE -> temple(pl, b, l);
                case BARRACKS -> barracks(pl, b, l);
                case HOUSES -> houses(pl, b, l);
                case WAREHOUSE -> warehouse(pl, b, l);
                case FARM -> farm(pl, b, l);
            }
        }
        // Runs last so spawn spots sit on the finished blocks.
        people(p, pl, b, R);
    }

    // ===== ground, walls, plaza =====

    /** Lay the street grid and scatter trees and lamps. */
    private static void ground(Plan pl, Build b) {
        Palette pal = pl.pal;
        // One block beyond the nominal radius covers the outward bulge of edge, which can exceed
        // the radius.
        int R = pl.radius + 2;
        b.columns(-R, -R, R, R, (u, v) -> {
            // The margin of -1 takes in one block past the wall line, so the outer face of the
            // wall also gets a foundation.
            if (!pl.inside(u, v, -1)) return;
            // Laid at y=-2 with the palette's foundation block, below the surface layer that the
            // next steps set at y=-1.
            b.foundation(u, v, -2, pal.foundation, 16);
            // clear anything trees/caves left overhead
            for (int y = 0; y < 34; y++) if (!b.get(u, y, v).isAir()) b.air(u, y, v);
            // Paved cells are the street grid, the plaza disc out to 23 blocks, and the 6-block
            // belt inside the wall. Everything else becomes a flat grass or coarse-dirt pitch.
            boolean st = Plan.street(u, v) || Math.hypot(u, v) < PLAZA + 1 || !pl.inside(u, v, 6);
            if (!st) {
                // inner ground: grass or dirt pitch, kept flat
                b.set(u, -1, v, pal.faction == FactionHelper.KANMUSU ? Blocks.GRASS_BLOCK.defaultBlockState()
                    : Blocks.COARSE_DIRT.defaultBlockState());
                return;
            }
            boolean av = Plan.avenue(u, v);
            // Position hash in 0..15 used to scatter variant paving. Avenues use road2 when h==0
            // (1 in 16); side streets use road2 when h<2, otherwise floor2. For u=v=1 the hash is
            // 104&15 = 8, giving road or floor2.
            int h = ((u * 73) + v * 31) & 15;          // hash for scattered variant blocks
            b.set(u, -1, v, av ? (h == 0 ? pal.road2 : pal.road) : (h < 2 ? pal.road2 : pal.floor2));
            // avenue medians, lamps and trees
            if (av && Math.hypot(u, v) > PLAZA + 3) {
                // On an avenue, cells with |v|<=3 that are not on the north-south strip count as
                // east-west. across is the offset from the centre line and along the distance
                // travelled.
                boolean alongV = Math.abs(u) <= 3 && Math.abs(v) > 3; // travelling north/south
                int across = alongV ? u : v;
                int along = alongV ? v : u;
                // On the centre line, soil gets a tree wherever along is 6 mod 12 and a slab bench
                // elsewhere, forming a median.
                if (across == 0) {
                    b.set(u, -1, v, pal.faction == FactionHelper.KANMUSU
                        ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.SOUL_SOIL.defaultBlockState());
                    if (Math.floorMod(along, 12) == 6) tree(pl, b, u, 0, v, 4);
                    else b.set(u, 0, v, Build.slab(pal.wallSlab, false));   // stone bench
                }
                // Lamps stand on both curbs (across of ±3) every 24 blocks. Floodlights use only
                // the +3 curb, offset 12 from the lamps. On side streets, a floodlight stands
                // where u is 12 and v is 2 mod 24, a cell that street always counts as road.
                if (Math.abs(across) == 3 && Math.floorMod(along, 24) == 0) lamp(pl, b, u, v);
                // a big floodlight on a massive pole every block
                if (across == 3 && Math.floorMod(along, 24) == 12) floodlight(pl, b, u, v);
            }
            // side streets: one floodlight per block
            if (!av && Math.floorMod(u, 24) == 12 && Math.floorMod(v, 24) == 2)
                floodlight(pl, b, u, v);
        });
    }

    /** A tall floodlight on a 5-block pole. */
    private static void floodlight(Plan pl, Build b, int u, int v) {
        // The palette's wall block serves as the base and its fence as the pole, 5 high; the rest
        // of the shape is left to Build.floodPole.
        b.floodPole(u, v, pl.pal.wallWall.defaultBlockState(), pl.pal.fence.defaultBlockState(), 5);
    }

    /**
     * A four-block post: wall block at y0, two fences, and the lamp on top at y3.
     */
    private static void lamp(Plan pl, Build b, int u, int v) {
        b.set(u, 0, v, pl.pal.wallWall.defaultBlockState());
        b.set(u, 1, v, pl.pal.fence.defaultBlockState());
        b.set(u, 2, v, pl.pal.fence.defaultBlockState());
        b.set(u, 3, v, pl.pal.lamp);
    }

    /**
     * Stacks h vertical logs from y, then fills an ellipsoid canopy centred at y+h. Vertical
     * offsets weigh 2.2 times as much, so the crown is flatter than it is wide.
     */
    private static void tree(Plan pl, Build b, int u, int y, int v, int h) {
        for (int k = 0; k < h; k++) b.set(u, y + k, v, Build.axis(pl.pal.log.getBlock(), Direction.Axis.Y));
        for (int du = -3; du <= 3; du++) for (int dv = -3; dv <= 3; dv++) for (int dy = -2; dy <= 2; dy++) {
            // Cells are kept while the weighted distance is at most 9.5. At dy=0 the radius
            // reaches 3; at dy=±1, du²+dv² <= 7.3; at dy=±2, only the centre column at 8.8
            // remains.
            double d = du * du + dv * dv + dy * dy * 2.2;
            if (d > 9.5) continue;
            // The outer shell between 7.5 and 9.5 loses each cell whose position hash is divisible
            // by 3, giving a ragged edge.
            if (d > 7.5 && ((u + du) * 31 + (v + dv) * 17 + dy) % 3 == 0) continue;
            // Keeps the lower canopy layers from replacing the top trunk logs.
            if (du == 0 && dv == 0 && dy < 0) continue;
            b.set(u + du, y + h + dy, v + dv, pl.pal.leaves);
        }
    }

    /** Curtain wall with gate passages, crenellations and wall towers. */
    private static void wall(Plan pl, Build b) {
        // The wall is drawn around the edge outline, so its shape matches inside and lotInside.
        Palette pal = pl.pal;
        int R = pl.radius + 2;
        b.columns(-R, -R, R, R, (u, v) -> {
            double d = Math.hypot(u, v);
            double a = Math.atan2(v, u);
            double e = pl.edge(a);
            // Keeps cells from 2.2 inside to 0.6 outside the edge, a band about three blocks thick
            // that follows the wobbling outline.
            if (d < e - 2.2 || d > e + 0.6) return;
            // Same ±3 strips that avenue uses, so a gate opens wherever an avenue meets the wall.
            boolean gate = Math.abs(u) <= 3 || Math.abs(v) <= 3;
            // The outermost part of the band, above 0.8 inside the edge, carries the
            // crenellations.
            boolean outer = d > e - 0.8;
            // Eight courses, from y0 to y7, with trim on y7.
            for (int y = 0; y < 8; y++) {
                // gate openings are cleared up to the lintel
                if (gate && y < 5) { b.air(u, y, v); continue; }
                b.set(u, y, v, y == 7 ? pal.trim : pal.wall2);
            }
            b.set(u, -1, v, pal.foundation);
            // Alternating merlons on the outer band by (u+v) parity. Inner cells get air at y8,
            // leaving the wall top open.
            if (outer && Math.floorMod(u + v, 2) == 0) b.set(u, 8, v, pal.wall2); else b.set(u, 8, v, Blocks.AIR.defaultBlockState()); // crenellations
            // The lintel at y5 closes each gate. Pillars at |u|==3 or |v|==3 refill the cleared
            // edges, so each passage is 5 blocks wide, from -2 to 2.
            if (gate) {
                b.set(u, 5, v, pal.trim);
                // gate pillars on both sides of each passage
                if (Math.abs(u) == 3 || Math.abs(v) == 3)
                    for (int y = 0; y < 5; y++) b.set(u, y, v, pal.pillar);
            }
        });
        // twelve hollow wall towers with a ladder and a lamp on top
        for (int k = 0; k < 12; k++) {
            // Towers stand at 15°, 45° and so on, a step of 30° offset by 15°, so none of them
            // lands on the four axis gates.
            double a = k * Math.PI / 6 + Math.PI / 12;
            // One block inside the edge, near the middle of the wall band.
            double e = pl.edge(a) - 1;
            int tu = (int) Math.round(Math.cos(a) * e), tv = (int) Math.round(Math.sin(a) * e);
            // Towers outside the area this Build reports are skipped.
            if (!b.touches(tu - 5, tv - 5, tu + 5, tv + 5)) continue;
            // Solid discs of radius 3.6 from y=-1 to 11 are hollowed to radius 2.4 from y0 to 10,
            // leaving a shell about one block thick with a solid floor and a trim roof at y11.
            for (int y = -1; y < 12; y++) {
                b.disc(tu, y, tv, 3.6, y == 11 ? pal.trim : pal.wall);
                if (y >= 0 && y < 11) b.disc(tu, y, tv, 2.4, Blocks.AIR.defaultBlockState());
            }
            // The ladder column sits one block north of the centre, facing south, inside the
            // hollow.
            for (int y = 0; y < 11; y++) b.ladder(tu, y, tv - 1, Direction.SOUTH);  // climb it
            // A ring of the palette's wall block at y12 forms the parapet, with a lamp at the
            // centre.
            b.ring(tu, 12, tv, 3.6, 1, pal.wallWall.defaultBlockState());
            b.set(tu, 12, tv, pal.lamp);
            // In abyss cities, four upward dripstones stand 3 blocks out on each axis at y13: s=0
            // is +u, 1 is +v, 2 is -u, 3 is -v.
            if (pl.abyss)                                           // dripstone over the towers
                for (int s = 0; s < 4; s++) {
                    int su = tu + (s % 2 == 0 ? (s == 0 ? 3 : -3) : 0);
                    int sv = tv + (s % 2 == 1 ? (s == 1 ? 3 : -3) : 0);
                    b.set(su, 13, sv, Blocks.POINTED_DRIPSTONE.defaultBlockState()
                        .setValue(BlockStateProperties.VERTICAL_DIRECTION, Direction.UP));
                }
        }
    }

    /** Central plaza with lamps, floodlights and the faction hall in the middle. */
    private static void plaza(Plan pl, Build b) {
        // plaza runs after ground, so it repaints the plaza floor that ground laid as road.
        Palette pal = pl.pal;
        // decorative plaza ring
        b.columns(-PLAZA, -PLAZA, PLAZA, PLAZA, (u, v) -> {
            double d = Math.hypot(u, v);
            // Round plaza of radius 22 inside the square scan.
            if (d > PLAZA) return;
            // Truncated distance from the centre gives one-block rings: ring%4 == 0 is trim, 2 is
            // road2, and 1 or 3 is road.
            int ring = (int) d;
            // After the floor, the same pass plants hedge leaves in the ring between 14.5 and 15.5
            // wherever the angle times 20 rounds to a multiple of 5. It also adds lamps between 20
            // and 21 off the avenues, where u+v is a multiple of 14.
            b.set(u, -1, v, (ring % 4 == 0) ? pal.trim : (ring % 4 == 2) ? pal.road2 : pal.road);
            // ring of hedges around the hall
            if (d > 14.5 && d < 15.5 && Math.floorMod((int) Math.round(Math.atan2(v, u) * 20), 5) == 0)
                b.set(u, 0, v, pal.leaves);
            // lampposts along the outer ring
            if (d > PLAZA - 2 && d <= PLAZA - 1 && !Plan.avenue(u, v)
                    && Math.floorMod(u + v, 14) == 0) lamp(pl, b, u, v);
        });
        // four big floodlights at the plaza corners
        int k = (int) Math.round((PLAZA - 3) / Math.sqrt(2));
        // k = round(19/√2) = 13, so floodlights stand at (±13, ±13), about 18.4 blocks out, inside
        // the paved disc.
        for (int[] s : new int[][] {{1,1},{1,-1},{-1,1},{-1,-1}}) floodlight(pl, b, s[0] * k, s[1] * k);
        // The hall comes last, so its floor and walls overwrite the plaza rings within 11.5
        // blocks.
        hall(pl, b);
    }

    /** The faction hall at the center. */
    private static void hall(Plan pl, Build b) {
        Palette pal = pl.pal;
        // Wall height. The dome, oculus, chains and lanterns are all placed relative to it.
        int h = 8;
        // shell: round wall with columns and windows
        b.columns(-HALL - 1, -HALL - 1, HALL + 1, HALL + 1, (u, v) -> {
            double d = Math.hypot(u, v);
            // Disc of radius 11.5; the trim floor covers the central 4 blocks.
            if (d > HALL + 0.5) return;
            b.set(u, -1, v, d < 4 ? pal.trim : pal.floor);
            // Cells beyond 10 from the centre form the round wall; everything inside is cleared to
            // air up to the wall height.
            boolean wall = d > HALL - 1;
            // Three-wide doorways on the four axes, open from y0 to y2.
            boolean door = (Math.abs(u) <= 1 || Math.abs(v) <= 1) && wall;
            for (int y = 0; y < h; y++) {
                if (!wall) { b.air(u, y, v); continue; }
                if (door && y < 3) { b.air(u, y, v); continue; }
                double a = Math.atan2(v, u);
                // The angle is quantised into 32 sectors of π/16. Even sectors are pillars, odd
                // ones wall with windows from y2 to y5, so pillars and window bays alternate
                // around the hall.
                boolean column = Math.floorMod((int) Math.round(a * 16 / Math.PI), 2) == 0;
                b.set(u, y, v, column ? pal.pillar : (y >= 2 && y <= 5 ? pal.window : pal.wall));
            }
            // Trim ring at y=8 on which the dome rests.
            b.set(u, h, v, pal.trim);
        });
        // Abyss cities roof the hall with the palette's roof block, others with light-blue
        // terracotta. The dome starts at the wall top with horizontal radius 11 and height 8.
        b.dome(0, h, 0, HALL + 0, 8, HALL + 0, pl.abyss ? pal.roofBlock
            : Blocks.DYED_TERRACOTTA.lightBlue().defaultBlockState(), 1.2);
        // oculus under the dome, light at the crown
        for (int y = h + 8; y <= h + 11; y++)
            b.disc(0, y, 0, y == h + 11 ? 1.5 : 1.2, y == h + 9 ? pal.glass : pal.trim);
        // Placed after the oculus discs, so it replaces the trim at the centre of that layer.
        b.set(0, h + 10, 0, pal.ceilingLight);
        // The crown finial sits at y=20, one above the oculus top.
        b.set(0, h + 12, 0, pl.abyss ? Blocks.SOUL_CAMPFIRE.defaultBlockState()
            : Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState());   // crown finial
        // central dais of slabs and carpet
        b.disc(0, -1, 0, 4.4, pal.trim);                                          // broad plinth
        // The slab tier is laid first; the carpet disc of radius 2.2 then overwrites its centre,
        // leaving a slab ring around a carpet top.
        b.disc(0, 0, 0, 3.4, Build.slab(pal.wallSlab, false));                    // first tier
        // Carpet top of the dais.
        b.disc(0, 0, 0, 2.2, pal.carpet);                                         // dais top
        // A single stair north of the dais, facing south, leads up onto it.
        b.set(0, 0, -3, Build.stairs(pal.wallStairs, Direction.SOUTH, false)); // approach
        // braziers, chains, and a ring of ceiling lights
        b.set(-1, 0, -3, pal.pillar); b.set(1, 0, -3, pal.pillar);
        // Lamps stand on the two pillars flanking the approach stair.
        b.set(-1, 1, -3, pal.lamp);   b.set(1, 1, -3, pal.lamp);
        // Ceiling lights sit in the trim layer at the wall top, one block inside the wall.
        b.ring(0, h, 0, HALL - 1, 1, pal.ceilingLight);
        // The chain from y11 to y14 hangs from the oculus and holds the light at y10.
        for (int y = h + 3; y <= h + 6; y++) b.set(0, y, 0, net.minecraft.world.level.block.Blocks.IRON_CHAIN.defaultBlockState());
        // Centre light, with four hanging lanterns beside it.
        b.set(0, h + 2, 0, pal.ceilingLight);
        for (int[] c : new int[][] {{1,0},{-1,0},{0,1},{0,-1}}) b.set(c[0], h + 2, c[1], Build.hanging(pal.lantern));
        // carpet aisles from the dais to the doors
        for (int k = 4; k < HALL - 1; k++) {
            // Carpet aisles run from 4 to 9 blocks out on each axis, ending just inside the
            // doorways.
            b.set(0, 0, k, pal.carpet); b.set(0, 0, -k, pal.carpet);
            b.set(k, 0, 0, pal.carpet); b.set(-k, 0, 0, pal.carpet);
        }
        // Set after the aisles, so it replaces the carpet at (0,-4). The argument is 0 in abyss
        // cities and 1 otherwise.
        b.set(0, 0, -4, BlockCommandPost.of(pl.abyss ? 0 : 1));   // the throne
        // Healing capsule beside the command post.
        b.set(3, 0, -4, ModBlocks.BlockHealingCapsule.defaultBlockState());
        // quadrant braziers at the four pillars
        for (int[] c : new int[][] {{5,5},{-5,5},{5,-5},{-5,-5}}) {
            // Pillars with lamps stand at the four diagonal points (±5,±5).
            b.set(c[0], 0, c[1], pal.pillar); b.set(c[0], 1, c[1], pal.lamp);
            // Each lantern hangs from a two-block chain at y13 and y14.
            b.set(c[0], h + 4, c[1], Build.hanging(pal.lantern));
            for (int y = h + 5; y < h + 7; y++) b.set(c[0], y, c[1], net.minecraft.world.level.block.Blocks.IRON_CHAIN.defaultBlockState());
        }
        // Two chests with the city loot table flank the dais, facing south.
        b.chest(2, 0, -2, Direction.SOUTH, "shincolle:chests/city");
        b.chest(-2, 0, -2, Direction.SOUTH, "shincolle:chests/city");
        // flags inside the hall
        for (int[] c : new int[][] {{0, -9}, {9, 0}, {-9, 0}})
            for (int y = 3; y <= 5; y++) b.set(c[0], y, c[1], pal.flag);
    }

    // ===== plot buildings =====

    private static int[] doorAt(int u0, int v0, int u1, int v1, Direction door) {
        // Returns the middle cell of the footprint side named by the door: NORTH gives the v0
        // side, SOUTH v1, WEST u0, and any other value (EAST) u1. Footprint (4,4)-(21,21) with
        // NORTH gives (12,4).
        return switch (door) {
            case NORTH -> new int[] { (u0 + u1) / 2, v0 };
            case SOUTH -> new int[] { (u0 + u1) / 2, v1 };
            case WEST -> new int[] { u0, (v0 + v1) / 2 };
            default -> new int[] { u1, (v0 + v1) / 2 };
        };
    }

    /** Square tower: windowed faces, ladder shaft, door and a chest on the top floor. */
    private static void tower(Plan pl, Build b, Lot l) {
        Palette pal = pl.pal;
        // Shape choices come from this stream; hr, seeded from the same lot seed XOR a constant,
        // feeds only the furniture.
        Random r = new Random(l.seed());
        // An inset of 1 or 2 from the lot footprint.
        int inset = 1 + r.nextInt(2);
        int u0 = l.u0() + inset, v0 = l.v0() + inset, u1 = l.u1() - inset, v1 = l.v1() - inset;
        int floors = l.floors();
        int fh = 4;
        // Each floor is 4 blocks. Ten floors give top=40, with the parapet at 41.
        int top = floors * fh;
        // dark towers may have their top floors broken off
        int broken = pl.abyss && r.nextInt(3) == 0 ? 2 + r.nextInt(3) : 0;
        BlockState wall = r.nextBoolean() ? pal.wall : pal.wall2;
        int[] dp = doorAt(u0, v0, u1, v1, l.door());
        Random hr = new Random(l.seed() ^ 0x4d);
        b.columns(u0, v0, u1, v1, (u, v) -> {
            boolean eu = u == u0 || u == u1, ev = v == v0 || v == v1;
            boolean edge = eu || ev;
            boolean corner = eu && ev;
            b.set(u, -1, v, pal.floor2);
            // Per-column break height: top - broken*4 plus an even offset of 0..6 from a position
            // hash. For top=40 and broken=3 this gives 28..34, a jagged stump. Intact towers use
            // top+1, so nothing is cleared.
            int cut = broken > 0 ? top - broken * fh + ((u * 7 + v * 13) & 3) * 2 : top + 1;
            for (int y = 0; y <= top + 1; y++) {
                // Everything above the break is cleared to air.
                if (y > cut) { b.air(u, y, v); continue; }
                int fy = y % fh;
                // The parapet alternates trim and air on the edge. The interior stays open above
                // the floor slab that fy==0 puts at y=top.
                if (y == top + 1) {                     // crown parapet
                    b.set(u, y, v, edge && (u + v) % 2 == 0 ? pal.trim : Blocks.AIR.defaultBlockState());
                } else if (corner) {
                    // Corner columns are solid pillars.
                    b.set(u, y, v, pal.pillar);
                } else if (edge) {                      // face: window strips, trim bands
                    // Windows take the two middle layers of each floor and checker along the face
                    // by the coordinate running along it. Layer fy==0 is a trim band marking each
                    // floor.
                    boolean win = fy == 1 || fy == 2;
                    boolean col = (eu ? v : u) % 2 == 0;   // checkered facade
                    b.set(u, y, v, fy == 0 ? pal.trim
                        : win ? (col ? pal.window : wall) : wall);
                } else if (fy == 0 && y > 0) {          // floor plus ceiling lights
                    b.set(u, y, v, ((u - u0) % 6 == 3 && (v - v0) % 6 == 3) ? pal.ceilingLight : pal.floor);
                } else b.air(u, y, v);
            }
            // Runs after the column's loop, so ladders replace the floor slabs in this column,
            // opening a shaft up to the break or the top.
            if (u == u0 + 1 && v == v0 + 1)             // ladder shaft in the corner
                for (int y = 0; y <= Math.min(cut, top); y++) b.ladder(u, y, v, Direction.SOUTH);
        });
        // The door sits on the inset footprint at the side from doorAt.
        b.door(dp[0], 0, dp[1], pal.door, l.door().getOpposite());
        // flagpole + light at the crown
        if (broken == 0) {
            int cu = (u0 + u1) / 2, cv = (v0 + v1) / 2;
            for (int y = top + 1; y < top + 6; y++) b.set(cu, y, cv, Blocks.IRON_BARS.defaultBlockState());
            b.set(cu, top + 6, cv, pl.abyss ? Blocks.SHROOMLIGHT.defaultBlockState()
                : Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState());
        }
        // interior: per-floor bookshelf and a seat
        for (int f = 0; f < floors && f * fh < (broken > 0 ? top - broken * fh : top); f++) {
            // Furniture stands on the ground at y0, or one above each floor slab at f*4.
            int y = f == 0 ? 0 : f * fh + 1;
            // Offset into the interior. Math.max keeps the nextInt bound positive when the
            // footprint is under 6 wide, since nextInt throws on bounds below 1.
            int du = u0 + 3 + hr.nextInt(Math.max(1, u1 - u0 - 5));
            int dv = v0 + 3 + hr.nextInt(Math.max(1, v1 - v0 - 5));
            b.set(du, y, dv, Blocks.BOOKSHELF.defaultBlockState());
            // A stair seat just east of the bookshelf, facing west.
            b.set(du + 1, y, dv, Build.stairs(pal.plankStairs, Direction.WEST, false));
            // Only the last floor gets the chest. A broken tower's loop ends before that floor, so
            // broken towers have no chest.
            if (f == floors - 1) b.chest(u1 - 1, y, v1 - 1, Direction.NORTH, "shincolle:chests/city");
        }
    }

    /** Round tower with a glass dome and a central ladder. */
    private static void roundTower(Plan pl, Build b, Lot l) {
        Palette pal = pl.pal;
        // Lot centre; the tower is a circle around it.
        int cu = (l.u0() + l.u1()) / 2, cv = (l.v0() + l.v1()) / 2;
        // The largest circle that fits, less 1.2. A 17-wide lot (4..21) gives r = 8.5 - 1.2 = 7.3.
        double r = Math.min(l.u1() - l.u0(), l.v1() - l.v0()) / 2.0 - 1.2;
        int floors = l.floors(), fh = 4, top = floors * fh;
        b.columns(cu - (int) r - 1, cv - (int) r - 1, cu + (int) r + 1, cv + (int) r + 1, (u, v) -> {
            double d = Math.hypot(u - cu, v - cv);
            // Columns within r+0.5 of the centre form the tower.
            if (d > r + 0.5) return;
            // The outer band, from r-0.7 to r+0.5, is the wall.
            boolean shell = d > r - 0.7;
            b.set(u, -1, v, pal.floor2);
            for (int y = 0; y <= top; y++) {
                int fy = y % fh;
                // The shell repeats every 4: trim at fy0, a checkered window row at fy1, a full
                // window ring at fy2, and wall at fy3. Inside, floor slabs leave an open
                // 1.5-radius well at the centre for the ladder.
                if (shell) b.set(u, y, v, fy == 0 ? pal.trim : fy == 2 ? pal.window
                    : (fy == 1 && (u + v) % 2 == 0 ? pal.window : pal.wall));
                else if (fy == 0 && y > 0) b.set(u, y, v, d < 1.5 ? Blocks.AIR.defaultBlockState() : pal.floor);
                else b.air(u, y, v);
            }
        });
        // central ladder through the open floor wells
        for (int y = 0; y < top; y++) b.ladder(cu, y, cv, Direction.NORTH);
        // Solid block under the ladder column, in place of the floor2 laid earlier.
        b.set(cu, -1, cv, pal.floor);
        // Ladders facing north hang on the block to their south, so the column at cv+1 is filled
        // to give them support.
        b.set(cu, 0, cv + 1, pal.wall);                 // ladder backing at the base
        for (int y = 1; y < top; y++) b.set(cu, y, cv + 1, pal.pillar);   // ladder backing column
        // Glass dome of height 0.7r on the top floor.
        b.dome(cu, top, cv, r, r * 0.7, r, pal.glass, 1.0);
        // The trim spire starts inside the dome top and runs 6 high, with a light above it. With
        // r=7.3 the spire runs from top+5 to top+10 and the light sits at top+11.
        for (int y = top + (int) (r * 0.7); y < top + (int) (r * 0.7) + 6; y++) b.set(cu, y, cv, pal.trim);
        b.set(cu, top + (int) (r * 0.7) + 6, cv, pal.ceilingLight);
        // The door position comes from the square around the circle, so it lands on the wall ring
        // along the door axis, for example (cu, cv - 7) for NORTH with r=7.3.
        int[] dp = doorAt(cu - (int) r, cv - (int) r, cu + (int) r, cv + (int) r, l.door());
        b.door(dp[0], 0, dp[1], pal.door, l.door().getOpposite());
    }

    /** Apartment block with balconies and a rooftop garden. */
    private static void apartment(Plan pl, Build b, Lot l) {
        Palette pal = pl.pal;
        Random r = new Random(l.seed());
        Direction face = l.door();
        // Inset 1; the door side is then shrunk by 2 more so balconies fit inside the lot.
        int u0 = l.u0() + 1, v0 = l.v0() + 1, u1 = l.u1() - 1, v1 = l.v1() - 1;
        // leave room for balconies on the door side
        if (face == Direction.NORTH) v0 += 2; else if (face == Direction.SOUTH) v1 -= 2;
        else if (face == Direction.WEST) u0 += 2; else u1 -= 2;
        // Same 4-block floor rhythm as the towers, with the roof deck at y=top.
        int floors = l.floors(), fh = 4, top = floors * fh;
        // Effectively final copies, since the lambda cannot capture the reassigned corners.
        int fu0 = u0, fv0 = v0, fu1 = u1, fv1 = v1;
        BlockState wall = r.nextBoolean() ? pal.wall : pal.wall2;
        b.columns(u0, v0, u1, v1, (u, v) -> {
            boolean edge = u == fu0 || u == fu1 || v == fv0 || v == fv1;
            b.set(u, -1, v, pal.floor2);
            for (int y = 0; y <= top; y++) {
                int fy = y % fh;
                // The roof layer has a trim rim around the palette's roof block.
                if (y == top) { b.set(u, y, v, edge ? pal.trim : pal.roofBlock); continue; }
                // Walls get a trim band at each floor line and windows at fy2, except where (u+v)
                // is a multiple of 3.
                if (edge) b.set(u, y, v, fy == 0 ? pal.trim
                    : (fy == 2 && (u + v) % 3 != 0) ? pal.window : wall);
                else if (fy == 0 && y > 0) b.set(u, y, v, pal.floor);
                else b.air(u, y, v);
            }
        });
        // balconies on the door side between floors
        for (int f = 1; f < floors; f++) {
            // Balconies sit level with each upper floor slab.
            int y = f * fh;
            // The 40-step cap exceeds any footprint width; the break at the far wall ends each row
            // early.
            for (int k = 0; k < 40; k++) {
                // North- or south-facing blocks run the balcony along u, one block outside the
                // door face. East- or west-facing blocks run it along v.
                if (face == Direction.NORTH || face == Direction.SOUTH) {
                    int u = fu0 + 1 + k; if (u >= fu1) break;
                    int v = face == Direction.NORTH ? fv0 - 1 : fv1 + 1;
                    // Top slab deck with a railing above: leaves every 4th block as planters, bars
                    // elsewhere.
                    b.set(u, y, v, Build.slab(pal.wallSlab, true));
                    b.set(u, y + 1, v, (u - fu0) % 4 == 0 ? pal.leaves : pal.bars);  // planters
                } else {
                    int v = fv0 + 1 + k; if (v >= fv1) break;
                    int u = face == Direction.WEST ? fu0 - 1 : fu1 + 1;
                    b.set(u, y, v, Build.slab(pal.wallSlab, true));
                    b.set(u, y + 1, v, (v - fv0) % 4 == 0 ? pal.leaves : pal.bars);
                }
            }
        }
        // ladder shaft + per-floor apartment furnishing
        for (int y = 0; y < top; y++) b.ladder(fu0 + 1, y, fv0 + 1, Direction.SOUTH);
        // Every floor, including the ground floor, gets a bed, a crafting table and a centre
        // lantern. The ladder laid just before replaces the slab in its column on each floor,
        // forming a shaft that ends under the roof.
        for (int f = 0; f < floors; f++) {
            // Furniture height follows the same rule as in tower.
            int y = f == 0 ? 0 : f * fh + 1;
            b.bed(fu1 - 2, y, fv1 - 2, pal.bed, Direction.NORTH);
            b.set(fu0 + 3, y, fv1 - 1, Blocks.CRAFTING_TABLE.defaultBlockState());
            b.set((fu0 + fu1) / 2, y + 2, (fv0 + fv1) / 2, Build.hanging(pal.lantern));
        }
        // The door uses the shrunk footprint, so it opens on the balcony side.
        int[] dp = doorAt(fu0, fv0, fu1, fv1, face);
        b.door(dp[0], 0, dp[1], pal.door, face.getOpposite());
        // rooftop garden: a planter ring or a small tree
        int cu = (fu0 + fu1) / 2, cv = (fv0 + fv1) / 2;
        // Half of the roofs get a wall2 cylinder of radius 2.2 and height 3; the rest get a 2-log
        // tree.
        if (r.nextBoolean()) b.cylinder(cu, top + 1, cv, 2.2, 3, pal.wall2, false);
        else tree(pl, b, cu, top + 1, cv, 2);
    }

    /** Ground-floor shop row: glass shopfronts facing the street. */
    private static void shops(Plan pl, Build b, Lot l) {
        Palette pal = pl.pal;
        Random r = new Random(l.seed());
        Direction face = l.door();
        // ns means the shop fronts face north or south, so units line up along u; otherwise they
        // line up along v.
        boolean ns = face == Direction.NORTH || face == Direction.SOUTH;
        // Street-parallel span inside a 1-block inset.
        int a0 = ns ? l.u0() + 1 : l.v0() + 1;
        int a1 = ns ? l.u1() - 1 : l.v1() - 1;
        int w = 5;   // width per unit along the street
        // Units are 5 wide with a 1-block gap, stepping 6. A span of 5..20 fits units at 5..9 and
        // 11..15; a third at 17..21 would overrun a1+1=21, so it is skipped.
        for (int s = a0; s + w <= a1 + 1; s += w + 1) {
            // a random awning colour per shop
            Block awning = AWNINGS[r.nextInt(AWNINGS.length)];
            // Depth 8, so the shell spans 9 blocks from the back wall to the front, starting 2 in
            // on the door side.
            int depth = 8;
            int c0 = s, c1 = s + w - 1;                 // along the street
            int b0, b1;                                 // depth: back wall .. front
            if (ns) {
                // For NORTH the front is at b0 = v0+2. For SOUTH the front is at b1 = v1-1.
                b0 = face == Direction.NORTH ? l.v0() + 2 : l.v1() - 1 - depth;
                b1 = b0 + depth;
            } else {
                b0 = face == Direction.WEST ? l.u0() + 2 : l.u1() - 1 - depth;
                b1 = b0 + depth;
            }
            // shell
            for (int a = c0; a <= c1; a++) for (int c = b0; c <= b1; c++) {
                // Maps the street-parallel and depth coordinates back to u and v.
                int u = ns ? a : c, v = ns ? c : a;
                boolean edge = a == c0 || a == c1 || c == b0 || c == b1;
                boolean front = ns ? (face == Direction.NORTH ? c == b0 : c == b1)
                                   : (face == Direction.WEST ? c == b0 : c == b1);
                // Floor under the whole unit.
                b.set(u, -1, v, pal.floor);
                // Two storeys with slabs at y3 and y7, trim where they meet the walls.
                for (int y = 0; y <= 7; y++) {
                    if (y == 3 || y == 7) { b.set(u, y, v, edge ? pal.trim : pal.floor); continue; }
                    // The front between its corners is open at y0 and glazed at y1 and y2; above,
                    // it is wall. The other walls get checkered windows only at y5.
                    if (edge) b.set(u, y, v, (front && y <= 2 && a != c0 && a != c1)
                        ? (y == 0 ? Blocks.AIR.defaultBlockState() : pal.glass)   // shopfront glass
                        : (y == 5 && !front && (a + c) % 2 == 0 ? pal.window : pal.wall2));
                    else b.air(u, y, v);
                }
            }
            // door, awning, counter and goods
            int mid = (c0 + c1) / 2;
            // Front-wall coordinate on the depth axis.
            int fc = ns ? (face == Direction.NORTH ? b0 : b1) : (face == Direction.WEST ? b0 : b1);
            // Unit step away from the shop toward the street: -1 for NORTH or WEST, +1 otherwise.
            int out = ns ? (face == Direction.NORTH ? -1 : 1) : (face == Direction.WEST ? -1 : 1);
            // Door cell in the middle of the front wall.
            int du = ns ? mid : fc, dv = ns ? fc : mid;
            // Door placed on the front, facing opposite the lot's door direction.
            b.door(du, 0, dv, pal.door, face.getOpposite());
            // awning over the front opening
            for (int a = c0; a <= c1; a++) {
                // Two awning rows: one block out at y3 and two blocks out at y2, giving a stepped
                // slope over the shopfront.
                int u = ns ? a : fc + out, v = ns ? fc + out : a;
                b.set(u, 3, v, awning.defaultBlockState());
                int u2 = ns ? a : fc + 2 * out, v2 = ns ? fc + 2 * out : a;
                b.set(u2, 2, v2, awning.defaultBlockState());
            }
            // counter a few blocks in: a barrel and a smoker
            int cu = ns ? mid : fc - out * 3, cv = ns ? fc - out * 3 : mid;
            // Counter 3 blocks inside the front: a barrel with a smoker beside it along the street
            // axis.
            b.set(cu, 0, cv, Blocks.BARREL.defaultBlockState());
            b.set(ns ? cu + 1 : cu, 0, ns ? cv : cv + 1, Blocks.SMOKER.defaultBlockState());
            // Lantern hanging 4 blocks in at y2.
            b.set(ns ? mid : fc - out * 4, 2, ns ? fc - out * 4 : mid, Build.hanging(pal.lantern));
        }
    }

    /** Garden block with paths, a pond and trees. */
    private static void park(Plan pl, Build b, Lot l) {
        Palette pal = pl.pal;
        Random r = new Random(l.seed());
        int cu = (l.u0() + l.u1()) / 2, cv = (l.v0() + l.v1()) / 2;
        // Half of the parks get a pond.
        boolean pond = r.nextBoolean();
        b.columns(l.u0(), l.v0(), l.u1(), l.v1(), (u, v) -> {
            // Gravel paths form a cross through the lot centre.
            boolean path = u == cu || v == cv;
            // Normalised distance inside an ellipse centred 4 blocks +u and +v from the centre,
            // with semi-axes 3 along u and 2 along v; values below 1 are water.
            double pd = Math.hypot((u - cu - 4) / 3.0, (v - cv - 4) / 2.0);
            // Pond cells get clay at y-2, water at y-1 and a lily pad wherever the hash's low 3
            // bits are zero, about 1 in 8.
            if (pond && pd < 1.0) {
                b.set(u, -2, v, Blocks.CLAY.defaultBlockState());
                b.set(u, -1, v, Blocks.WATER.defaultBlockState());
                if (((u * 7 + v * 3) & 7) == 0) b.set(u, 0, v, Blocks.LILY_PAD.defaultBlockState());   // lilies
                return;
            }
            // Grass, or crimson nylium in abyss cities.
            b.set(u, -1, v, path ? Blocks.GRAVEL.defaultBlockState()
                : (pl.abyss ? Blocks.CRIMSON_NYLIUM : Blocks.GRASS_BLOCK).defaultBlockState());
            if (!path) { // a few flowers
                // Hash in 0..31: 0 and 1 get flowers or fungus, 2..5 get short grass or roots, so
                // about 6 cells in 32 are planted.
                int h = ((u * 31 + v * 17) & 31);
                if (h == 0) b.set(u, 0, v, pl.abyss ? Blocks.CRIMSON_ROOTS.defaultBlockState()
                    : Blocks.POPPY.defaultBlockState());
                else if (h == 1) b.set(u, 0, v, pl.abyss ? Blocks.CRIMSON_FUNGUS.defaultBlockState()
                    : Blocks.DANDELION.defaultBlockState());
                else if (h < 6) b.set(u, 0, v, pl.abyss ? Blocks.CRIMSON_ROOTS.defaultBlockState()
                    : Blocks.SHORT_GRASS.defaultBlockState());
            }
        });
        // corner trees
        int[][] trees = { {l.u0() + 3, l.v0() + 3}, {l.u1() - 3, l.v0() + 3},
            {l.u0() + 3, l.v1() - 3}, {l.u1() - 3, l.v1() - 3} };
        // Corner trees are dropped within 4 blocks of the pond centre. For a lot spanning 4..21
        // only the far corner qualifies: (18,18) lies 2.8 from (16,16).
        for (int[] t : trees)
            if (!pond || Math.hypot(t[0] - cu - 4, t[1] - cv - 4) > 4)
                tree(pl, b, t[0], 0, t[1], 4 + r.nextInt(2));
        // Two stair benches face each other across the centre.
        b.set(cu + 2, 0, cv - 1, Build.stairs(pal.plankStairs, Direction.SOUTH, false));    // a bench
        b.set(cu - 2, 0, cv + 1, Build.stairs(pal.plankStairs, Direction.NORTH, false));
        // Lamp next to the crossing.
        lamp(pl, b, cu + 1, cv + 1);
    }

    /** Market plot: open-air stalls with awnings and goods. */
    private static void market(Plan pl, Build b, Lot l) {
        Random r = new Random(l.seed());
        // The floor alternates road and road2 by (u+v) parity.
        b.columns(l.u0(), l.v0(), l.u1(), l.v1(), (u, v) ->
            b.set(u, -1, v, ((u + v) & 1) == 0 ? pl.pal.road : pl.pal.road2));
        // stall rows with awnings on poles
        Block[] goods = { Blocks.HAY_BLOCK, Blocks.BARREL, Blocks.MELON, Blocks.PUMPKIN,
            Blocks.COMPOSTER, Blocks.CHEST };
        // 5x5 stalls repeat every 6 blocks in u and every 7 in v. A lot spanning 4..21 fits stalls
        // at u 6 and 12 and at v 6 and 13, four in all.
        for (int su = l.u0() + 2; su + 4 <= l.u1(); su += 6)
            for (int sv = l.v0() + 2; sv + 4 <= l.v1(); sv += 7) {
                // Two awning colours per stall, striped by the parity of the column within the
                // stall.
                Block c1 = AWNINGS[r.nextInt(AWNINGS.length)];
                Block c2 = AWNINGS[r.nextInt(AWNINGS.length)];
                // Fence posts 3 high at the four stall corners carry the awning roof at y3.
                for (int[] p : new int[][] {{su, sv}, {su + 4, sv}, {su, sv + 4}, {su + 4, sv + 4}})
                    for (int y = 0; y < 3; y++) b.set(p[0], y, p[1], pl.pal.fence.defaultBlockState());
                for (int u = su; u <= su + 4; u++) for (int v = sv; v <= sv + 4; v++)
                    b.set(u, 3, v, ((u - su) & 1) == 0 ? c1.defaultBlockState() : c2.defaultBlockState());
                // Three goods blocks in a row one in from the stall's low-v edge, each drawn
                // independently.
                b.set(su + 2, 0, sv + 1, goods[r.nextInt(goods.length)].defaultBlockState());
                b.set(su + 1, 0, sv + 1, goods[r.nextInt(goods.length)].defaultBlockState());
                b.set(su + 3, 0, sv + 1, goods[r.nextInt(goods.length)].defaultBlockState());
            }
    }

    /**
     * Chapel / shrine: a small hall under a pitched roof behind a red gate on the
     * kingdom side, a stepped spire for the abyss.
     */
    private static void temple(Plan pl, Build b, Lot l) {
        Palette pal = pl.pal;
        // The shrine is laid out around the lot centre.
        int cu = (l.u0() + l.u1()) / 2, cv = (l.v0() + l.v1()) / 2;
        // Paving forms a 3-wide road cross through the centre; the rest is the palette's ground
        // block.
        b.columns(l.u0(), l.v0(), l.u1(), l.v1(), (u, v) ->
            b.set(u, -1, v, Math.abs(u - cu) > 1 && Math.abs(v - cv) > 1 ? pal.ground : pal.road));
        // Abyss cities get the spire and return early, skipping the shrine below.
        if (pl.abyss) {
            // stepped spire of shrinking discs, topped with crying obsidian
            for (int y = 0; y < 16; y++) {
                // The radius shrinks 0.32 per layer, from 5.5 at y0 to 0.7 at y15. Every fourth
                // layer (y3, 7, 11, 15) is trim.
                double r = 5.5 - y * 0.32;
                if (r < 0.6) break;
                b.disc(cu, y, cv, r, y % 4 == 3 ? pal.trim : pal.wall2);
            }
            // Capping block one layer above the top disc.
            b.set(cu, 16, cv, Blocks.CRYING_OBSIDIAN.defaultBlockState());
            // soul campfires on posts at the four corners
            for (int[] c : new int[][] {{-5,-5},{5,-5},{-5,5},{5,5}}) {
                // Wall-block posts at the four diagonal corners (±5,±5), with campfires on top.
                b.set(cu + c[0], 0, cv + c[1], pal.wall);
                b.set(cu + c[0], 1, cv + c[1], Blocks.SOUL_CAMPFIRE.defaultBlockState());
            }
            return;
        }
        // kingdom shrine: a red gate in front of a small hall with a pitched roof
        BlockState red = Blocks.CONCRETE.red().defaultBlockState();
        BlockState black = Blocks.CONCRETE.black().defaultBlockState();
        // The gate stands 2 blocks in from the lot's low-v edge, in front of the hall.
        int tv = l.v0() + 2;                          // gate line near the lot edge
        // Posts 6 high at cu±3.
        for (int y = 0; y < 6; y++) { b.set(cu - 3, y, tv, red); b.set(cu + 3, y, tv, red); } // gate posts
        // Top beam 11 wide at y6, overhanging the posts by two on each side.
        for (int u = cu - 5; u <= cu + 5; u++) b.set(u, 6, tv, black);   // top beam
        // lower tie beam
        for (int u = cu - 4; u <= cu + 4; u++) b.set(u, 4, tv, red);
        // hall, 6 long, 7 wide
        for (int u = cu - 3; u <= cu + 3; u++) for (int v = cv; v <= cv + 5; v++) {
            // Hall shell from cu-3 to cu+3 and cv to cv+5; the front wall is at cv.
            boolean edge = u == cu - 3 || u == cu + 3 || v == cv || v == cv + 5;
            // Dark oak planks floor the hall.
            b.set(u, -1, v, Blocks.DARK_OAK_PLANKS.defaultBlockState());        // dark floor, solemn
            // Walls have a dark oak log plinth at y0 and white concrete above, except the two
            // front corners, which stay log posts full height. The interior is air.
            for (int y = 0; y < 4; y++)
                b.set(u, y, v, edge ? (y != 0 && (u != cu - 3 || v != cv) && (u != cu + 3 || v != cv)
                    ? Blocks.CONCRETE.white().defaultBlockState()              // white plaster walls
                    : Blocks.DARK_OAK_LOG.defaultBlockState()) : Blocks.AIR.defaultBlockState());
        }
        // pitched roof running the length of the hall
        for (int u = cu - 4; u <= cu + 4; u++) for (int v = cv - 1; v <= cv + 6; v++) {
            // Horizontal distance from the ridge line.
            int du = Math.abs(u - cu);
            // Roof height 4 + (4-du)/2: du 0 gives y6 (the tile ridge), 1 and 2 give y5, 3 and 4
            // give y4. The stairs face toward the ridge, and the roof overhangs one block at each
            // end.
            b.set(u, 4 + (4 - du) / 2, v, du == 0
                ? Blocks.DEEPSLATE_TILES.defaultBlockState()                        // ridge cap
                : Build.stairs(Blocks.DEEPSLATE_TILE_STAIRS,
                    u < cu ? Direction.EAST : Direction.WEST, false));
        }
        // door in the front wall
        b.door(cu, 0, cv, Blocks.DARK_OAK_DOOR, Direction.SOUTH);
        // lectern inside
        b.set(cu, 0, cv + 4, Blocks.LECTERN.defaultBlockState());
        // lanterns in front of the hall
        for (int du : new int[] {-2, 2}) {
            // Lanterns stand on wall posts 2 blocks either side of the centre, 3 blocks in front
            // of the hall.
            b.set(cu + du, 0, cv - 3, Blocks.STONE_BRICK_WALL.defaultBlockState());
            b.set(cu + du, 1, cv - 3, Blocks.LANTERN.defaultBlockState());
        }
    }

    /** Barracks: bunk rows, armory chest, drill yard outside. */
    private static void barracks(Plan pl, Build b, Lot l) {
        Palette pal = pl.pal;
        // The building occupies only the first 9 rows in v after a 1-block inset; the rest of the
        // lot is the yard.
        int u0 = l.u0() + 1, u1 = l.u1() - 1, v0 = l.v0() + 1, v1 = l.v0() + 9;
        b.columns(l.u0(), l.v0(), l.u1(), l.v1(), (u, v) -> {
            // Yard cells beyond the building are coarse dirt; cells inside the inset margin keep
            // the ground that was laid earlier.
            if (v > v1) b.set(u, -1, v, Blocks.COARSE_DIRT.defaultBlockState());   // drill yard
            if (u < u0 || u > u1 || v < v0 || v > v1) return;
            boolean edge = u == u0 || u == u1 || v == v0 || v == v1;
            b.set(u, -1, v, pal.floor);
            // Two storeys with slabs at y4 and y8, trim at the walls, and windows at y2 and y6
            // where (u+v) is a multiple of 3.
            for (int y = 0; y <= 8; y++) {
                if (y == 4 || y == 8) { b.set(u, y, v, edge ? pal.trim : pal.floor); continue; }
                if (edge) b.set(u, y, v, (y == 2 || y == 6) && (u + v) % 3 == 0 ? pal.window : pal.wall2);
                else b.air(u, y, v);
            }
        });
        // Beds every 2 blocks along the back wall, on the ground and on the upper floor (y5, above
        // the slab at y4).
        for (int u = u0 + 2; u < u1 - 1; u += 2) {          // a row of beds on each floor
            b.bed(u, 0, v0 + 1, pal.bed, Direction.NORTH);
            b.bed(u, 5, v0 + 1, pal.bed, Direction.NORTH);
        }
        // Door in the middle of the yard-side wall.
        b.door((u0 + u1) / 2, 0, v1, pal.door, Direction.NORTH);
        // Ladder in the corner by the door from y0 to y4.
        for (int y = 0; y < 5; y++) b.ladder(u1 - 1, y, v1 - 1, Direction.NORTH);
        // Replaces the ladder block at y4 with air, cutting a hatch through the upper floor slab.
        b.air(u1 - 1, 4, v1 - 1);
        // Chest with the vanilla weaponsmith loot table.
        b.chest(u0 + 1, 0, v1 - 1, Direction.NORTH, "minecraft:chests/village/village_weaponsmith");
        // haybale targets out back
        for (int u = u0 + 2; u < u1; u += 4) {
            // Hay blocks topped with targets stand every 4 blocks, 2 in from the far yard edge.
            b.set(u, 0, l.v1() - 2, Blocks.HAY_BLOCK.defaultBlockState());
            b.set(u, 1, l.v1() - 2, Blocks.TARGET.defaultBlockState());
        }
    }

    /** Housing cluster: up to four small houses in one fenced lot. */
    private static void houses(Plan pl, Build b, Lot l) {
        Palette pal = pl.pal;
        b.columns(l.u0(), l.v0(), l.u1(), l.v1(), (u, v) -> {
            // Fence runs on the lot border but skips the middle row and column, leaving an opening
            // in each side.
            boolean fence = u == l.u0() || u == l.u1() || v == l.v0() || v == l.v1();
            if (fence && Math.abs(u - (l.u0() + l.u1()) / 2) > 0 && Math.abs(v - (l.v0() + l.v1()) / 2) > 0)
                b.set(u, 0, v, pal.fence.defaultBlockState());
        });
        // Four 6x6 house spots in the corners, each 2 in from the border.
        int[][] spots = { {l.u0() + 2, l.v0() + 2}, {l.u1() - 7, l.v0() + 2},
            {l.u0() + 2, l.v1() - 7}, {l.u1() - 7, l.v1() - 7} };
        Random r = new Random(l.seed());
        for (int[] s : spots) {
            // Each spot is left empty with chance 1/4, so a lot holds 0 to 4 houses.
            if (r.nextInt(4) == 0) continue;
            // Each house is a 6x6 shell with walls 4 high; windows at y1 where (u+v) is a multiple
            // of 3.
            int u0 = s[0], v0 = s[1], u1 = u0 + 5, v1 = v0 + 5;
            for (int u = u0; u <= u1; u++) for (int v = v0; v <= v1; v++) {
                boolean edge = u == u0 || u == u1 || v == v0 || v == v1;
                b.set(u, -1, v, pal.floor);
                for (int y = 0; y < 4; y++)
                    b.set(u, y, v, edge ? (y == 1 && (u + v) % 3 == 0 ? pal.window : pal.wall)
                        : Blocks.AIR.defaultBlockState());
            }
            // gabled roof: stairs rising to a ridge block
            for (int u = u0 - 1; u <= u1 + 1; u++) {
                // Distance from the nearer eave over the 8 columns from u0-1 to u1+1 gives
                // 0,1,2,3,3,2,1,0. The two middle columns get roof blocks at y7; the rest get
                // stairs facing toward the ridge.
                int dy = Math.min(u - (u0 - 1), u1 + 1 - u);
                for (int v = v0 - 1; v <= v1 + 1; v++)
                    b.set(u, 4 + dy, v, dy == 3 ? pal.roofBlock
                        : Build.stairs(pal.roofStairs, u < (u0 + u1) / 2.0 ? Direction.EAST : Direction.WEST, false));
            }
            // Door in the middle of the high-v wall.
            b.door((u0 + u1) / 2, 0, v1, pal.door, Direction.NORTH);
            // Bed, crafting table and furnace line the low-v side.
            b.bed(u0 + 1, 0, v0 + 1, pal.bed, Direction.NORTH);
            b.set(u1 - 1, 0, v0 + 1, Blocks.CRAFTING_TABLE.defaultBlockState());
            b.set(u1 - 1, 0, v0 + 2, Blocks.FURNACE.defaultBlockState());
            // Lantern hanging at y3, under the roof.
            b.set((u0 + u1) / 2, 3, (v0 + v1) / 2, Build.hanging(pal.lantern));
        }
    }

    /** Warehouse: an arched-roof hall with barrels and a chest. */
    private static void warehouse(Plan pl, Build b, Lot l) {
        Palette pal = pl.pal;
        // Inset 1 in u and 2 in v, leaving room along the long sides.
        int u0 = l.u0() + 1, u1 = l.u1() - 1, v0 = l.v0() + 2, v1 = l.v1() - 2;
        // a curved quonset roof: copper shell over a tunnel of ribs
        int r = (v1 - v0) / 2;
        // The arch is centred across the v span.
        int cv = v0 + r;
        // Roof is weathered cut copper, or the palette roof block in abyss cities.
        BlockState roof = pl.abyss ? pal.roofBlock : Blocks.CUT_COPPER.weathering().weathered().defaultBlockState();
        b.columns(u0, v0, u1, v1, (u, v) -> {
            // The u ends are gable walls; the v sides are the long walls.
            boolean end = u == u0 || u == u1;
            boolean side = v == v0 || v == v1;
            b.set(u, -1, v, pal.floor2);
            // Walls from y0 to y4 with trim on y4. Each end wall has a 3-wide doorway from y0 to
            // y2 centred on cv; the interior is air.
            for (int y = 0; y < 5; y++) {                       // walls to the springline
                boolean doorway = end && Math.abs(v - cv) <= 1 && y < 3;
                b.set(u, y, v, (!end && !side || doorway) ? Blocks.AIR.defaultBlockState()
                    : (y == 4 ? pal.trim : pal.wall2));
            }
            // arch the roof from the springline up
            double dz = (double) (v - cv) / Math.max(1, r);
            // Roof height follows an ellipse flattened to 0.8. Span 6..19 gives r=6 and cv=12: at
            // v=12, top = 5 + round(4.8) = 10, falling to 5 at the walls.
            int top = 5 + (int) Math.round(r * Math.sqrt(Math.max(0, 1 - dz * dz)) * 0.8);
            // The gable ends fill solid up to the roof line; between them only the topmost block
            // is roof.
            for (int y = 5; y <= top; y++)
                b.set(u, y, v, y == top || end ? roof : Blocks.AIR.defaultBlockState());
        });
        // Stacks of two barrels every 3 blocks along the low-v wall.
        for (int u = u0 + 2; u < u1 - 1; u += 3) {
            b.barrel(u, 0, v0 + 1, null);
            b.barrel(u, 1, v0 + 1, null);
        }
        // Chest with the city loot table in the corner by the high-v wall.
        b.chest(u0 + 1, 0, v1 - 1, Direction.NORTH, "shincolle:chests/city");
    }

    /** Farm plot: log border, water channels and crops. */
    private static void farm(Plan pl, Build b, Lot l) {
        b.columns(l.u0(), l.v0(), l.u1(), l.v1(), (u, v) -> {
            boolean edge = u == l.u0() || u == l.u1() || v == l.v0() || v == l.v1();
            // Border logs at y-1, all laid along the X axis.
            if (edge) { b.set(u, -1, v, Build.axis(pl.pal.log.getBlock(), Direction.Axis.X)); return; }
            // Every fifth column from u0 is a channel: water in normal cities, soul sand in abyss
            // ones. Each crop cell lies within 4 blocks of one, the range in which water keeps
            // farmland moist.
            if (Math.floorMod(u - l.u0(), 5) == 0) { b.set(u, -1, v, pl.abyss ? Blocks.SOUL_SAND.defaultBlockState() : Blocks.WATER.defaultBlockState()); return; }
            if (pl.abyss) {
                b.set(u, -1, v, Blocks.SOUL_SAND.defaultBlockState());
                // Nether wart at its final age, 3.
                b.set(u, 0, v, Blocks.NETHER_WART.defaultBlockState().setValue(BlockStateProperties.AGE_3, 3));
            } else {
                // Farmland starts fully moist; carrots grow where (u+v) is a multiple of 4 and
                // wheat elsewhere, both fully grown.
                b.set(u, -1, v, Blocks.FARMLAND.defaultBlockState().setValue(BlockStateProperties.MOISTURE, 7));
                b.set(u, 0, v, (u + v) % 4 == 0 ? Blocks.CARROTS.defaultBlockState().setValue(BlockStateProperties.AGE_7, 7)
                    : Blocks.WHEAT.defaultBlockState().setValue(BlockStateProperties.AGE_7, 7));
            }
        });
    }

    // ===== residents =====

    private static void people(SitePiece p, Plan pl, Build b, int R) {
        // Faction for every spawn below.
        int f = pl.faction;
        // A separate stream from the piece seed XOR a constant, so resident choices do not consume
        // the plan's draws.
        Random r = new Random(p.seed ^ 0x5eedL);
        // captains on the central dais; size 1 cities get two, others one
        int captains = p.size == 1 ? 2 : 1;
        for (int k = 0; k < captains; k++) {
            int cu = captains == 1 ? 0 : (k == 0 ? -1 : 1);
            // Effectively final copy of the loop index for the lambda.
            final int kk = k;
            // y=1 and v=-1 place captains on the dais slab tier. The numeric arguments depend only
            // on the piece size: 70 and 3 for size 1, 55 and 2 otherwise.
            PortBuilder.at(b, cu, 1, -1, (x, y, z) ->
                Spawns.captain(b.level, f, x, y, z, 0, p.seed ^ 0xca97L, kk,
                    p.size == 1 ? 70 : 55,
                    p.size == 1 ? 3 : 2));
        }
        // a soldier and a guard just inside each gate
        int[][] gates = { {(int) pl.edge(0) - 6, 0}, {-((int) pl.edge(Math.PI) - 6), 0},
            {0, (int) pl.edge(Math.PI / 2) - 6}, {0, -((int) pl.edge(-Math.PI / 2) - 6)} };
        // Gate spots lie 6 blocks inside the edge on each axis: east, west, south and north. An
        // edge of 95.3 at angle 0 gives (89,0).
        for (int k = 0; k < gates.length; k++) {
            int[] gp = gates[k];
            final int kk = k;
            // Gates on the u axis offset the pair by ±2 in v, putting one on each side of the
            // avenue centre line; gates on the v axis offset along u.
            int du = gp[1] == 0 ? 0 : 2, dv = gp[1] == 0 ? 2 : 0;
            // The soldier takes a per-gate seed; only the first gate's soldier passes 1 as the
            // last argument.
            PortBuilder.at(b, gp[0] + du, 0, gp[1] + dv, (x, y, z) ->
                Spawns.soldier(b.level, f, x, y, z, 0, p.seed + kk * 17L, kk == 0 ? 1 : 0));
            // The guard draws from the shared resident stream.
            PortBuilder.at(b, gp[0] - du, 0, gp[1] - dv, (x, y, z) ->
                Spawns.guard(b.level, f, x, y, z, 0, r));
        }
        // townsfolk spread through the residential and commercial plots
        for (Lot l : pl.lots) {
            // Covers every lot in the plan, including lots this Build did not draw.
            int cu = (l.u0() + l.u1()) / 2, cv = (l.v0() + l.v1()) / 2;
            int[] dp = doorAt(l.u0(), l.v0(), l.u1(), l.v1(), l.door());
            // Two steps along the door direction from the door cell, which puts the spot in the
            // street outside the lot. A NORTH door on v0 spawns at v0-2.
            int su = dp[0] + l.door().getStepX() * 2, sv = dp[1] + l.door().getStepZ() * 2;
            switch (l.kind()) {
                // Residential, commercial and shrine plots each get one villager with a random
                // facing.
                case APARTMENT, SHOPS, MARKET, TEMPLE, HOUSES ->
                    PortBuilder.at(b, su, 0, sv, (x, y, z) ->
                        Spawns.villager(b.level, f, x, y, z, r.nextFloat() * 360, r));
                // Barracks get two soldiers in the drill yard, 4 blocks in from the far edge and 2
                // either side of centre, seeded from the piece and lot seeds.
                case BARRACKS -> {
                    PortBuilder.at(b, cu - 2, 0, l.v1() - 4, (x, y, z) ->
                        Spawns.soldier(b.level, f, x, y, z, 0, p.seed + l.seed(), 0));
                    PortBuilder.at(b, cu + 2, 0, l.v1() - 4, (x, y, z) ->
                        Spawns.soldier(b.level, f, x, y, z, 0, p.seed + l.seed() + 1, 0));
                }
                // Towers, round towers, parks, warehouses and farms get no residents.
                default -> {}
            }
        }
        // a few wandering residents near the plaza
        for (int k = 0; k < 4; k++) {
            // Diagonals at 45°, 135°, 225° and 315°, 18 blocks out. Rounding gives (±13,±13),
            // inside the plaza and outside the hall.
            double a = k * Math.PI / 2 + Math.PI / 4;
            int u = (int) Math.round(Math.cos(a) * 18), v = (int) Math.round(Math.sin(a) * 18);
            final int kk = k;
            PortBuilder.at(b, u, 0, v, (x, y, z) -> {
                // Even indices spawn villagers and odd ones soldiers, alternating around the
                // plaza.
                if (kk % 2 == 0) Spawns.villager(b.level, f, x, y, z, r.nextFloat() * 360, r);
                else Spawns.soldier(b.level, f, x, y, z, r.nextFloat() * 360, p.seed + 991L * kk, 0);
            });
        }
    }

    /**
     * Eight wool colours; shops and market stalls pick awnings from this array with their lot
     * streams.
     */
    private static final Block[] AWNINGS = {
        Blocks.WOOL.red(), Blocks.WOOL.blue(), Blocks.WOOL.yellow(), Blocks.WOOL.green(),
        Blocks.WOOL.orange(), Blocks.WOOL.white(), Blocks.WOOL.cyan(), Blocks.WOOL.purple()
    };
}
