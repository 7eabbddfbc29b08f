package com.brirera.shincolle.worldgen;

import com.brirera.shincolle.utility.FactionHelper;

import java.util.Random;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SpeleothemThickness;

/**
 * The two sky structures.
 *
 * <p>The airship is an ellipsoid hull with a furnished gondola under it, an engine pod on
 * each side and a mooring mast with a ladder running up from the ground into the gondola.
 *
 * <p>The fortress is a floating island: a disc of dark stone with a wobbly rim, stalactites
 * and soul-lantern chains hanging from the underside, a central keep, four towers at the
 * compass points and a ladder up from the ground to the southern rim.
 */
public final class SkyBuilder {
    private SkyBuilder() {
    }

    /**
     * World x/z of the mast ladder column (local 0, 4), rotated with the piece.
     */
    public static int[] mastPos(SitePiece p) {
        // This must stay in step with mast(), which puts the ladder at local (0, y, 4) under the
        // hatch at (0, gondolaFloor, 4).
        int[] post = new int[] {0, 4};
        int nx = p.x0, nz = p.z0;
        // rot is masked to 0..3, so negative or large values still map to one quarter turn; -1 & 3
        // is 3. Each case turns local (0, 4) a further quarter turn: with origin (100, 200), rot 1
        // gives (96, 200) and rot 2 gives (100, 196).
        switch (p.rot & 3) {
            case 1 -> {
                nx -= post[1];
                nz += post[0];
            }
            case 2 -> {
                nx -= post[0];
                nz -= post[1];
            }
            case 3 -> {
                nx += post[1];
                nz -= post[0];
            }
            default -> {
                nx += post[0];
                nz += post[1];
            }
        }
        return new int[] {nx, nz};
    }

    public static void build(SitePiece p, Build b) {
        // Only faction 1 gets the airship; every other value builds the fortress.
        if (p.faction == FactionHelper.KANMUSU) {
            airship(p, b);
        } else {
            fortress(p, b);
        }
    }

    // ---- airship ----

    static final class Ship {
        final int half; // half length along the hull axis
        final int r; // half beam
        final int gondolaTop;
        final int gondolaFloor;
        final Palette pal;

        Ship(SitePiece p) {
            Random rd = new Random(p.seed);
            pal = new Palette(p.faction, rd);
            // half is 26..31 and r is 8..9, both drawn from p.seed alone, so one seed always gives
            // the same hull.
            half = 26 + rd.nextInt(6);
            r = 8 + rd.nextInt(2);
            // The cabin ceiling shares the hull's lowest row: with r = 8 the top is -8 and the
            // floor is -13.
            gondolaTop = -r;
            gondolaFloor = -r - 5;
        }
    }

    private static void airship(SitePiece p, Build b) {
        Ship s = p.plan(() -> new Ship(p));
        int h = s.half;
        int r = s.r;
        BlockState skin = Blocks.CONCRETE.white().defaultBlockState();
        BlockState band = Blocks.CONCRETE.blue().defaultBlockState();
        BlockState rib = Blocks.CONCRETE.lightGray().defaultBlockState();
        BlockState nose = Blocks.CONCRETE.lightBlue().defaultBlockState();
        // hull shell: hollow ellipsoid with the nose toward +v
        b.columns(-r - 1, -h - 1, r + 1, h + 1, (u, v) -> {
            // Columns outside the ellipse footprint (k < 0) get nothing; hy is the hull's half
            // height over this column.
            double a = u / (double) r;
            double c = v / (double) h;
            double k = 1.0 - a * a - c * c;
            if (k < 0) {
                return;
            }
            double hy = r * Math.sqrt(k);
            // inner loft - the skin is a shell, not stuffed
            double a2 = u / (r - 1.0);
            double c2 = v / (h - 1.0);
            double k2 = 1.0 - a2 * a2 - c2 * c2;
            // Outside the inner ellipse hi is -1, so the whole column stays solid, as at the nose
            // and tail tips.
            double hi = k2 > 0 ? (r - 1.0) * Math.sqrt(k2) : -1;
            for (int y = (int) Math.floor(-hy); y <= (int) Math.ceil(hy); y++) {
                // The 0.01 slack keeps rows that floor/ceil put right on the surface.
                if (Math.abs(y) > hy + 0.01 || Math.abs(y) < hi) {
                    continue;
                }
                // The nose colour takes the last three rows, the belt band sits on the sides at
                // |y| <= 1, and ribs fall every 8 rows along v.
                BlockState st = (v > h - 4) ? nose
                        : (Math.abs(y) <= 1 && Math.abs(u) > r - 3) ? band
                                : (Math.floorMod(v, 8) == 0) ? rib : skin;
                b.set(u, y, v, st);
            }
        });
        // tail fins - four thin flaring fins aft
        for (int v = -h - 1; v <= -h + 9; v++) {
            // The fins flare aft: at v = -h - 1 they reach round(10 * 0.6) = 6 blocks and at v =
            // -h + 9 none. They start at r - 1 so they meet the skin.
            int ext = (int) Math.round((-h + 9 - v) * 0.6);
            for (int k = 1; k <= ext; k++) {
                BlockState st = (k == ext) ? band : rib;
                b.set(0, r - 2 + k, v, st);
                b.set(0, -r + 2 - k, v, st);
                b.set(r - 2 + k, 0, v, st);
                b.set(-r + 2 - k, 0, v, st);
            }
        }
        // gondola: a boxy cabin under the hull, with windows along the walls
        int g0 = s.gondolaFloor;
        int g1 = s.gondolaTop;
        for (int u = -3; u <= 3; u++) {
            for (int v = -8; v <= 10; v++) {
                boolean edge = (Math.abs(u) == 3 || v == -8 || v == 10);
                for (int y = g0; y <= g1; y++) {
                    if (y == g0) {
                        b.set(u, y, v, s.pal.floor);
                    } else if (y == g1) {
                        b.set(u, y, v, rib);
                    } else if (edge) {
                        // Operator precedence gives wall unless on rows g0+2 or g0+3; there, glass
                        // fills v > 6 fully and every other block further aft. % keeps odd sums
                        // odd for negative u + v.
                        b.set(u, y, v, y != g0 + 2 && y != g0 + 3
                                || v <= 6 && (u + v) % 2 != 0 ? skin : s.pal.glass);
                    } else {
                        b.air(u, y, v);
                    }
                }
            }
        }
        // furnished: lectern and charts forward, beds and a chest aft, hanging lanterns
        b.set(0, g0 + 1, 9, Blocks.LECTERN.defaultBlockState());
        b.set(-2, g0 + 1, 9, Blocks.CARTOGRAPHY_TABLE.defaultBlockState());
        b.set(2, g0 + 1, 9, Blocks.LANTERN.defaultBlockState());
        b.bed(-2, g0 + 1, -6, s.pal.bed, Direction.NORTH);
        b.bed(2, g0 + 1, -6, s.pal.bed, Direction.NORTH);
        b.chest(0, g0 + 1, -7, Direction.SOUTH, "shincolle:chests/sky");
        b.set(0, g1 - 1, 0, Build.hanging(Blocks.LANTERN));
        b.set(0, g1 - 1, -5, Build.hanging(Blocks.LANTERN));
        // hatch in the gondola floor over the mast ladder
        b.set(0, g0, 4, Blocks.SPRUCE_TRAPDOOR.defaultBlockState()
                .setValue(BlockStateProperties.HALF, Half.TOP)
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));
        // ladder from the cabin up into the hull
        for (int y = g0 + 1; y <= g1 + 1; y++) {
            // This runs after the cabin loop so it cuts the ceiling; g1 + 1 also replaces the
            // hull's bottom shell, which for r = 8 sits at y = -7 at u = -2.
            b.ladder(-2, y, 0, Direction.EAST);
        }
        // catwalk along the inside of the hull bottom, with hanging lanterns
        for (int v = -h + 7; v <= h - 7; v++) {
            // The catwalk is two rows above the hull bottom; v stops 7 short of each end, where
            // the hull narrows.
            b.set(0, -r + 2, v, s.pal.floor);
            b.set(-1, -r + 2, v, s.pal.floor);
            b.set(1, -r + 2, v, s.pal.floor);
            // Lanterns hang four above the catwalk at v = 4 mod 8, midway between the ribs at 0
            // mod 8.
            if (Math.floorMod(v, 8) == 4) {
                b.set(0, -r + 6, v, Build.hanging(Blocks.LANTERN));
            }
        }
        // engine pods on each side of the hull
        for (int side : new int[] {-1, 1}) {
            int u = side * (r + 3);
            for (int v = -6; v <= 0; v++) {
                b.disc(u, -r + 3, v, 1.4, rib);
            }
            for (int v = -6; v <= 0; v++) {
                // The iron core goes in after the discs so it replaces their centre.
                b.set(u, -r + 3, v, Blocks.IRON_BLOCK.defaultBlockState());
            }
            // strut back toward the hull
            for (int k = 1; k <= 2; k++) {
                b.set(u - side * k, -r + 3, -3, Blocks.IRON_BARS.defaultBlockState());
            }
            // propeller blades round an iron hub at the aft end
            for (int k = 1; k <= 2; k++) {
                b.set(u + k, -r + 3, -7, Blocks.SPRUCE_PLANKS.defaultBlockState());
                b.set(u - k, -r + 3, -7, Blocks.SPRUCE_PLANKS.defaultBlockState());
                b.set(u, -r + 3 + k, -7, Blocks.SPRUCE_PLANKS.defaultBlockState());
                b.set(u, -r + 3 - k, -7, Blocks.SPRUCE_PLANKS.defaultBlockState());
            }
            b.set(u, -r + 3, -7, Blocks.IRON_BLOCK.defaultBlockState());
        }
        mast(p, s, b);
        crewAirship(p, s, b);
    }

    /**
     * The mooring mast from the ground up to the gondola floor: a ladder core, four iron-bar
     * legs, slab landings every sixteen blocks and a stone pad at the base.
     */
    private static void mast(SitePiece p, Ship s, Build b) {
        // ground is p.extra made relative to the piece's y0.
        int ground = p.extra - p.y0;
        int top = s.gondolaFloor - 1;
        // There is no mast when the ground is at or above the cabin floor.
        if (top <= ground) {
            return;
        }
        BlockState core = Blocks.CONCRETE.lightGray().defaultBlockState();
        BlockState leg = Blocks.IRON_BARS.defaultBlockState();
        for (int y = ground; y <= top; y++) {
            b.set(0, y, 5, core);
            b.ladder(0, y, 4, Direction.NORTH);
            for (int[] c : new int[][] {{-2, 2}, {2, 2}, {-2, 6}, {2, 6}}) {
                b.set(c[0], y, c[1], leg);
            }
            // Landings fall at 15, 31, ... above ground, never within two of the hatch, and they
            // cover the core and legs on that row.
            if ((y - ground) % 16 == 15 && y < top - 2) {
                for (int du = -2; du <= 2; du++) {
                    for (int dv = 2; dv <= 6; dv++) {
                        // This leaves the ladder column open through each landing.
                        if (du == 0 && dv == 4) {
                            continue;
                        }
                        b.set(du, y, dv, Build.slab(Blocks.SMOOTH_STONE_SLAB, true));
                    }
                }
            }
        }
        // stone pad and a lamp post at the base
        for (int du = -3; du <= 3; du++) {
            for (int dv = 1; dv <= 7; dv++) {
                b.set(du, ground - 1, dv, Blocks.STONE_BRICKS.defaultBlockState());
            }
        }
        b.set(3, ground, 1, Blocks.STONE_BRICK_WALL.defaultBlockState());
        b.set(3, ground + 1, 1, Blocks.LANTERN.defaultBlockState());
        b.air(0, ground, 4);
        b.air(0, ground + 1, 4);
        b.ladder(0, ground, 4, Direction.NORTH);
        b.ladder(0, ground + 1, 4, Direction.NORTH);
    }

    private static void crewAirship(SitePiece p, Ship s, Build b) {
        // The crew has its own Random, so these draws cannot shift the ship's dimensions.
        Random r = new Random(p.seed ^ 0xa1a1L);
        int f = p.faction;
        PortBuilder.at(b, 0, s.gondolaFloor + 1, 7, (x, y, z) ->
                Spawns.captain(b.level, f, x, y, z, 0, r, 50, 2));
        PortBuilder.at(b, 1, s.gondolaFloor + 1, -2, (x, y, z) ->
                Spawns.soldier(b.level, f, x, y, z, 180, p.seed + 1, 0));
        // This soldier stands on the catwalk at -r + 3; v = 10 lies within it because h is at
        // least 26.
        PortBuilder.at(b, 0, -s.r + 3, 10, (x, y, z) ->
                Spawns.soldier(b.level, f, x, y, z, 0, p.seed + 2, 0));
        int ground = p.extra - p.y0;
        PortBuilder.at(b, 2, ground, 0, (x, y, z) ->
                Spawns.soldier(b.level, f, x, y, z, 0, p.seed + 3, 1));
    }

    // ---- fortress ----

    static final class Isle {
        final int radius;
        final int depth; // rock below the deck
        final double[] amp = new double[5];
        final double[] phase = new double[5];

        Isle(SitePiece p) {
            Random r = new Random(p.seed);
            radius = 18 + r.nextInt(7);
            depth = 16 + r.nextInt(8);
            for (int k = 1; k < 5; k++) {
                amp[k] = r.nextDouble() / k;
                phase[k] = r.nextDouble() * Math.PI * 2;
            }
        }

        double edge(double a) {
            double s = 0;
            for (int k = 1; k < 5; k++) {
                s += amp[k] * Math.cos(k * a + phase[k]);
            }
            return radius * (0.86 + 0.12 * s);
        }
    }

    private static void fortress(SitePiece p, Build b) {
        Isle is = p.plan(() -> new Isle(p));
        // The fortress palette is always drawn as faction 0.
        Palette pal = new Palette(0, new Random(p.seed ^ 3L));
        // s in edge() is bounded by 1 + 1/2 + 1/3 + 1/4 = 2.08, so the rim lies between 0.61 and
        // 1.11 of radius. At most that is 26.6 for radius 24, inside R = 28.
        int R = is.radius + 4;
        BlockState[] strata = {Blocks.BLACKSTONE.defaultBlockState(),
                Blocks.BASALT.defaultBlockState(), Blocks.TUFF.defaultBlockState(),
                Blocks.POLISHED_BLACKSTONE.defaultBlockState(), Blocks.MAGMA_BLOCK.defaultBlockState()};
        b.columns(-R, -R, R, R, (u, v) -> {
            double d = Math.hypot(u, v);
            double e = is.edge(Math.atan2(v, u));
            if (d > e) {
                return;
            }
            double k = d / e;
            // dome profile - thin at the rim, thick at the keep
            int bottom = -(int) Math.round(is.depth * (1 - Math.pow(k, 1.5))) - 1;
            for (int y = bottom; y <= -1; y++) {
                // strata: horizontal bands, a little wobble on the seams
                int layer = Math.floorMod(y * 3 + (u + v) / 5, 11);
                // + binds before &, so this tests (7u + 5v) & 7. Magma only shows on layer 10
                // within three blocks of the underside.
                BlockState st = (y == -1) ? ((u * 7 + v * 5 & 7) == 0
                        ? Blocks.SOUL_SOIL.defaultBlockState() : Blocks.CRIMSON_NYLIUM.defaultBlockState())
                        : strata[layer < 5 ? 0 : layer < 8 ? 1 : layer < 10 ? 2
                                : (layer == 10 && y < bottom + 3) ? 4 : 3];
                b.set(u, y, v, st);
            }
            // stalactites and lantern chains under hash-picked columns
            int h = (u * 73 + v * 37) & 0xF;
            if (h == 0 && k < 0.85) {
                int len = 2 + ((u + v) & 3);
                for (int t = 1; t <= len; t++) {
                    // Stalactites are 2..5 long. With length 2 there is no MIDDLE piece, only
                    // FRUSTUM over TIP.
                    SpeleothemThickness th =
                            (t == len) ? SpeleothemThickness.TIP
                                    : (t == len - 1 ? SpeleothemThickness.FRUSTUM
                                            : SpeleothemThickness.MIDDLE);
                    b.set(u, bottom - t, v, Blocks.POINTED_DRIPSTONE.defaultBlockState()
                            .setValue(PointedDripstoneBlock.TIP_DIRECTION, Direction.DOWN)
                            .setValue(PointedDripstoneBlock.THICKNESS, th));
                }
            } else if (h == 7 && k < 0.7) {
                for (int t = 1; t <= 5; t++) {
                    b.set(u, bottom - t, v, Blocks.IRON_CHAIN.defaultBlockState());
                }
                b.set(u, bottom - 6, v, Build.hanging(Blocks.SOUL_LANTERN));
            }
            // nether growth on the surface toward the rim
            if (h == 3 && k > 0.4 && k < 0.85) {
                // Roots are placed before the keep and towers, which overwrite any in their
                // footprint.
                b.set(u, 0, v, Blocks.CRIMSON_ROOTS.defaultBlockState());
            }
        });
        // keep: a round tower in the middle, with a ladder up the inside
        int kh = 16;
        for (int y = 0; y < kh; y++) {
            b.ring(0, y, 0, 5.4, 1.2, (y % 4 == 3) ? pal.trim : pal.wall);
            // The interior is cleared each row before the floors at y = 5, 10, 15; the ladder goes
            // in last so it cuts through each floor.
            b.disc(0, y, 0, 4.2, Blocks.AIR.defaultBlockState());
            if (y % 4 == 2) {
                for (int[] w : new int[][] {{0, 5}, {5, 0}, {0, -5}, {-5, 0}}) {
                    b.set(w[0], y, w[1], pal.window);
                }
            }
            if (y > 0 && y % 5 == 0) {
                b.disc(0, y, 0, 4.2, pal.floor);
            }
            b.ladder(-3, y, 0, Direction.EAST);
        }
        b.disc(0, -1, 0, 4.2, pal.floor2);
        // roof with a parapet and a soul fire in the middle
        b.disc(0, kh, 0, 5.6, pal.trim);
        b.ring(0, kh + 1, 0, 5.6, 1.0, pal.wallWall.defaultBlockState());
        b.set(0, kh + 1, 0, Blocks.CRYING_OBSIDIAN.defaultBlockState());
        b.set(0, kh + 2, 0, Blocks.SOUL_CAMPFIRE.defaultBlockState());
        b.door(0, 0, 5, pal.door, Direction.NORTH);
        b.chest(2, 0, -2, Direction.SOUTH, "shincolle:chests/sky");
        b.chest(-1, 0, -3, Direction.SOUTH, "shincolle:chests/sky");
        b.set(0, 3, 0, Build.hanging(Blocks.SOUL_LANTERN));
        // four towers at the compass points, topped with dripstone spikes and a soul fire
        int[][] towers = {{12, 0}, {-12, 0}, {0, 12}, {0, -12}};
        for (int[] t : towers) {
            for (int y = 0; y < 10; y++) {
                b.disc(t[0], y, t[1], 2.4, (y == 9) ? pal.trim : pal.wall2);
                if (y > 0 && y < 9) {
                    b.set(t[0], y, t[1], Blocks.AIR.defaultBlockState());
                }
            }
            for (int[] sp : new int[][] {{2, 0}, {-2, 0}, {0, 2}, {0, -2}}) {
                b.set(t[0] + sp[0], 10, t[1] + sp[1], Blocks.POINTED_DRIPSTONE.defaultBlockState()
                        .setValue(PointedDripstoneBlock.TIP_DIRECTION, Direction.UP)
                        .setValue(PointedDripstoneBlock.THICKNESS, SpeleothemThickness.TIP));
            }
            b.set(t[0], 10, t[1], Blocks.SOUL_CAMPFIRE.defaultBlockState());
        }
        // low walled ring walk linking the four towers
        b.columns(-13, -13, 13, 13, (u, v) -> {
            double d = Math.abs(u) + Math.abs(v);
            // On integer columns this holds only for |u| + |v| = 12, the diamond through the four
            // tower centres.
            if (d < 11.5 || d > 12.5) {
                return;
            }
            // Columns within one block of an axis are skipped, leaving the tower sites free.
            if (Math.abs(u) > 1 && Math.abs(v) > 1) {
                b.set(u, 0, v, pal.wall2);
                b.set(u, 1, v, pal.wallWall.defaultBlockState());
            }
        });
        // ladder from the ground up to the southern rim
        int ground = p.extra - p.y0;
        // atan2 gives pi/2 on +v, the southern direction. The ladder runs three blocks inside that
        // rim, up through the rock to the deck.
        int sv = (int) Math.round(is.edge(Math.PI / 2)) - 3;
        for (int y = ground; y <= 0; y++) {
            b.set(0, y, sv + 1, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
            b.ladder(0, y, sv, Direction.NORTH);
        }
        b.air(0, 1, sv);
        b.set(1, 0, sv, pal.lamp);
        b.set(-1, ground, sv, pal.lamp);
        crewFortress(p, b, sv);
    }

    private static void crewFortress(SitePiece p, Build b, int sv) {
        Random r = new Random(p.seed ^ 0xf0f0L);
        int f = p.faction;
        PortBuilder.at(b, 0, 0, -1, (x, y, z) ->
                Spawns.captain(b.level, f, x, y, z, 0, r, 60, 3));
        int[][] spots = {{8, 6}, {-8, 6}, {6, -8}, {-6, -8}, {0, sv - 3}};
        for (int k = 0; k < spots.length; k++) {
            // k changes in the loop, so the lambda needs this effectively final copy.
            int kk = k;
            PortBuilder.at(b, spots[k][0], 0, spots[k][1], (x, y, z) -> Spawns.soldier(b.level, f,
                    x, y, z, r.nextFloat() * 360, p.seed + kk * 7L, kk == 0 ? 1 : 0));
        }
    }
}
