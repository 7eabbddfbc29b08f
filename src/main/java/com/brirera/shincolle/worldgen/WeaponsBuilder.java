/*
 * Lays out a walled weapons compound, including hangar, launch platform, crane, catwalks, research
 * wing, passage and yards, into a Build in local u, y, v coordinates, with y = -1 as the floor
 * layer. build picks a palette by faction, seeds one Random from the site seed, and runs the
 * stages in a fixed order. Later stages overwrite earlier blocks: hangar and research re-floor and
 * hollow their own footprints after ground, and hangar cuts its doorways after raising its walls.
 * The public size constants and floorLight are shared by all three floor passes so the light grid
 * lines up, and research and people draw from the same Random in turn.
 */
package com.brirera.shincolle.worldgen;

import com.brirera.shincolle.utility.FactionHelper;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.EndRodBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Weapons district: a walled compound with a hangar, a gantry crane over the
 * launch platform and a research wing, linked by a covered passage.
 */
public final class WeaponsBuilder {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private WeaponsBuilder() {}

    // Outer wall: |u| <= OU, v from -OV0 to OV1 (gate in the +v wall).
    // Hangar: |u| <= HU, v from -HV0 to HV1, wall height H.
    public static final int OU = 34, OV0 = 50, OV1 = 36;
    /**
     * The hangar sits inside the outer wall with a 4-block margin at the back (-46 against -50)
     * and 6 at the sides (28 against 34). The research wing spans v 10 to 30, leaving v 7 to 9
     * between the hangar front wall at v = 6 and the wing for the passage.
     */
    public static final int HU = 28, HV0 = 46, HV1 = 6, H = 21;
    // Research wing: |u| <= RU, v from RV0 to RV1, wall height RH.
    public static final int RU = 20, RV0 = 10, RV1 = 30, RH = 8;
    // Launch platform centre v and radius
    public static final int PV = -20, PR = 7;

    /** Floor light grid inside the compound, skipping hangar and lab walls and the platform area. */
    public static boolean floorLight(int u, int v) {
        // Drops the two rows next to the outer wall, so |u| of 33 or more, v of -49 or less, and v
        // of 35 or more get no light.
        if (Math.abs(u) >= OU - 1 || v <= -OV0 + 1 || v >= OV1 - 1) return false;
        // hangar walls
        if (Math.abs(u) == HU || (v == -HV0 || v == HV1) && Math.abs(u) <= HU) return false;
        // research wing walls
        if (Math.abs(u) == RU && v >= RV0 && v <= RV1 || (v == RV0 || v == RV1) && Math.abs(u) <= RU) return false;
        // keep clear of the platform and its hazard ring
        double dv = v - PV;
        // A radius of 11.5 around (0, PV) covers the platform (7), the slab ring (8.5) and the
        // hazard stripe (up to 10.5). For example, (4, -12) gives 16 + 64 = 80, which is under
        // 132.25, so it is excluded.
        if (u * u + dv * dv < 11.5 * 11.5) return false;
        // floorMod keeps the grid regular across zero, so lights fall at u and v of ..., -12, -4,
        // 4, 12, ...
        return Math.floorMod(u, 8) == 4 && Math.floorMod(v, 8) == 4;
    }

    /** Hangar roof floodlight positions as {u, y, v}. */
    public static int[][] hangarFloods() {
        // Six lamps one block under the roof at u = ±14, placed at v = -38, -20 and -2. All of
        // them lie inside the hangar span of v -46 to 6.
        return new int[][]{
            {-HU + 14, H - 1, PV - 18}, {HU - 14, H - 1, PV - 18},
            {-HU + 14, H - 1, PV},      {HU - 14, H - 1, PV},
            {-HU + 14, H - 1, PV + 18}, {HU - 14, H - 1, PV + 18},
        };
    }

    /**
     * Block roles shared by both factions. Each stage reads a slot by role, so swapping the record
     * swaps the whole look. lantern and door are plain blocks because they are handed to
     * Build.hanging and b.door rather than placed directly.
     */
    private record Pal(BlockState white, BlockState grey, BlockState trim, BlockState steel,
                       BlockState base, BlockState floor, BlockState floor2, BlockState glass,
                       BlockState light, BlockState yellow, BlockState black,
                       BlockState roof, BlockState dark, Block lantern, Block door) {}

    private static final Pal KANMUSU = new Pal(
        Blocks.CONCRETE.white().defaultBlockState(),
        Blocks.CONCRETE.lightGray().defaultBlockState(),
        Blocks.CONCRETE.lightBlue().defaultBlockState(),
        Blocks.POLISHED_DIORITE.defaultBlockState(),
        Blocks.SMOOTH_STONE.defaultBlockState(),
        Blocks.POLISHED_ANDESITE.defaultBlockState(),
        Blocks.SMOOTH_STONE.defaultBlockState(),
        Blocks.STAINED_GLASS.lightBlue().defaultBlockState(),
        Blocks.SEA_LANTERN.defaultBlockState(),
        Blocks.CONCRETE.yellow().defaultBlockState(),
        Blocks.CONCRETE.black().defaultBlockState(),
        Blocks.CONCRETE.lightGray().defaultBlockState(),
        Blocks.CONCRETE.gray().defaultBlockState(),
        Blocks.LANTERN, Blocks.IRON_DOOR);

    private static final Pal ABYSS = new Pal(
        Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
        Blocks.DEEPSLATE_TILES.defaultBlockState(),
        Blocks.RED_NETHER_BRICKS.defaultBlockState(),
        Blocks.POLISHED_BASALT.defaultBlockState(),
        Blocks.POLISHED_BLACKSTONE.defaultBlockState(),
        Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
        Blocks.DEEPSLATE_TILES.defaultBlockState(),
        Blocks.STAINED_GLASS.red().defaultBlockState(),
        Blocks.SHROOMLIGHT.defaultBlockState(),
        Blocks.CONCRETE.red().defaultBlockState(),
        Blocks.CONCRETE.black().defaultBlockState(),
        Blocks.DEEPSLATE_TILES.defaultBlockState(),
        Blocks.BLACKSTONE.defaultBlockState(),
        Blocks.SOUL_LANTERN, Blocks.CRIMSON_DOOR);

    public static void build(SitePiece p, Build b) {
        // Seeding from p.seed makes the bench tables and scientist facings repeat for the same
        // site.
        Random r = new Random(p.seed);
        // Any faction other than ABYSSAL gets the KANMUSU palette.
        Pal pal = p.faction == FactionHelper.ABYSSAL ? ABYSS : KANMUSU;
        ground(pal, b);
        outerWall(pal, b);
        hangar(pal, b);
        platform(pal, b);
        crane(pal, b);
        catwalks(pal, b);
        research(pal, b, r);
        passage(pal, b);
        yard(pal, b);
        people(pal, b, p, r);
    }

    private static void ground(Pal pal, Build b) {
        // Covers the wall footprint plus 4 blocks on three sides and 6 past the gate wall (v up to
        // 42) so the road has ground.
        b.columns(-OU - 4, -OV0 - 4, OU + 4, OV1 + 6, (u, v) -> {
            boolean in = Math.abs(u) <= OU && v >= -OV0 && v <= OV1;
            // The road is 5 wide and exists only outside the gate.
            boolean road = Math.abs(u) <= 2 && v > OV1;
            // (u >> 1) + (v >> 1) makes 2x2 tiles. The arithmetic shift floors negatives, so u =
            // -2 and -1 both give -1, and the tile boundary does not double up at zero.
            b.set(u, -1, v, in
                ? (floorLight(u, v) ? pal.light : ((u >> 1) + (v >> 1) & 1) == 0 ? pal.floor : pal.floor2)
                : (!in && !road ? Blocks.GRASS_BLOCK.defaultBlockState()
                   : ((u >> 1) + (v >> 1) & 1) == 0 ? pal.floor : pal.floor2));
            b.foundation(u, v, -2, Blocks.STONE.defaultBlockState(), 12);
            b.clear(u, v, 0, 37);
        });
    }

    // -------------------------------------------------------------- walls --
    private static void outerWall(Pal pal, Build b) {
        // Only perimeter columns get wall blocks. The early return skips the interior.
        b.columns(-OU, -OV0, OU, OV1, (u, v) -> {
            boolean edge = Math.abs(u) == OU || v == -OV0 || v == OV1;
            if (!edge) return;
            boolean gate = v == OV1 && Math.abs(u) <= 3; // open gate gap
            for (int y = 0; y <= 4; y++) {
                // The loop stops at 4, so gate columns get nothing from y 0 to 4 and the 7-wide
                // gap (|u| <= 3) stays open.
                if (gate && y <= 4) continue;
                // Gives a dark footing at y 0, grey from y 1 to 3 and a base cap at y 4. The trim
                // set below then replaces y 2 to make a stripe.
                b.set(u, y, v, y == 4 ? pal.base : (y == 0 ? pal.dark : pal.grey));
            }
            // (u + v) & 1 alternates merlons along every side. It also works for negative sums
            // because & reads the low bit of two's complement.
            if (!gate && (u + v & 1) == 0) b.set(u, 5, v, pal.base); // crenellations
            if (!gate) b.set(u, 2, v, pal.trim);
        });
        // Corner towers
        for (int[] c : new int[][]{{-OU, -OV0}, {OU, -OV0}, {-OU, OV1}, {OU, OV1}}) {
            // Each tower is 5x5 and centred on a wall corner, 9 blocks tall with a trim band at y
            // 2, a 3x3 cap at y 9 and a light at y 10.
            b.box(c[0] - 2, 0, c[1] - 2, c[0] + 2, 8, c[1] + 2, pal.white);
            b.box(c[0] - 2, 2, c[1] - 2, c[0] + 2, 2, c[1] + 2, pal.trim);
            b.box(c[0] - 1, 9, c[1] - 1, c[0] + 1, 9, c[1] + 1, pal.base);
            b.set(c[0], 10, c[1], pal.light);
        }
        // Gate posts, lintel, bars and lantern
        for (int s : new int[]{-1, 1}) {
            // The posts stand at u = ±4, just outside the gap, and are 3 deep across the wall
            // line.
            b.box(s * 4, 0, OV1 - 1, s * 4, 7, OV1 + 1, pal.white);
            b.set(s * 4, 7, OV1 + 1, pal.trim);
        }
        for (int u = -4; u <= 4; u++) b.set(u, 7, OV1, pal.trim);
        // The bars at y 6 under the lintel leave the gate open from y 0 to 5. The lantern hangs at
        // y 5 on the outer side.
        for (int u = -3; u <= 3; u++) b.set(u, 6, OV1, Blocks.IRON_BARS.defaultBlockState());
        b.set(0, 5, OV1 + 1, Build.hanging(pal.lantern));
    }

    // ------------------------------------------------------------- hangar --
    private static void hangar(Pal pal, Build b) {
        b.columns(-HU, -HV0, HU, HV1, (u, v) -> {
            boolean edge = Math.abs(u) == HU || v == -HV0 || v == HV1;
            // hazard-striped ring around the launch platform
            double du = u, dv = v - PV;
            double d = Math.sqrt(du * du + dv * dv);
            // The ring covers distances from 9.5 to under 10.5 around (0, PV). atan2 + π lies in 0
            // to 2π, and times 12/π that gives 24 sectors whose parity alternates the colours. Due
            // +u, for example, gives π·12/π = 12, which is even, so yellow. Elsewhere, the +64
            // keeps u and v positive (u >= -28, v >= -46), so integer division makes even 4x4
            // tiles.
            BlockState fl = (d >= 9.5 && d < 10.5)
                ? ((int) Math.floor((Math.atan2(dv, du) + Math.PI) * 12 / Math.PI) & 1) == 0
                    ? pal.yellow : pal.black
                : ((u + 64) / 4 + (v + 64) / 4 & 1) == 0 ? pal.floor : pal.floor2;
            // floorLight already excludes radius 11.5, so lights never land on the hazard ring.
            b.set(u, -1, v, floorLight(u, v) ? pal.light : fl);
            // interior and walls
            for (int y = 0; y < H; y++) {
                if (!edge) {
                    // The hangar interior is hollowed to air from y 0 up to the roof.
                    b.air(u, y, v);
                    continue;
                }
                // The back corners need this test because v = -46 is not on the 7-step pillar grid
                // counted from v = 6 (floorMod(-52, 7) is 4). Front corners are pillars anyway.
                boolean corner = Math.abs(u) == HU && v == -HV0 || Math.abs(u) == HU && v == HV1;
                boolean pillar = corner || (Math.abs(u) == HU ? Math.floorMod(v - HV1, 7) == 0
                                                              : Math.floorMod(u, 7) == 0);
                BlockState state;
                // Bands are base at y 0-1, grey at 2-5, trim at 6, grey at 7-11, glass at 12-15,
                // trim at 16 and white from 17. Pillars stay steel throughout.
                if (pillar) {
                    state = pal.steel;
                } else if (y <= 1) {
                    state = pal.base;
                } else if (y >= 12 && y <= 15) {
                    state = pal.glass;
                } else if (y == 16 || y == 6) {
                    state = pal.trim;
                } else {
                    state = y > 16 ? pal.white : pal.grey;
                }
                b.set(u, y, v, state);
            }
            // roof with skylight strips
            boolean sky = !edge && (Math.abs(u) == 9 || Math.abs(u) == 10
                || Math.abs(u) == 18 || Math.abs(u) == 19);
            b.set(u, H, v, edge ? pal.white : sky ? pal.glass : pal.roof);
            // Steel beams under the roof follow the same v rows as the side-wall pillars. Beams
            // win over the 6-grid ceiling lights where both would fall.
            if (!edge && Math.floorMod(v - HV1, 7) == 0) b.set(u, H - 1, v, pal.steel);
            else if (!edge && Math.floorMod(u, 6) == 3 && Math.floorMod(v, 6) == 3) {
                b.set(u, H - 1, v, pal.light); // ceiling lights
            }
        });
        // Roof floodlights
        for (int[] f : hangarFloods()) b.set(f[0], f[1], f[2], Build.floodlight(true));
        // side doors in both long walls
        for (int s : new int[]{-HU, HU}) {
            // The side doors are 3 wide and 4 tall at v = PV, in line with the platform. The
            // guards at (±HU, PV) stand in them.
            for (int v = PV - 1; v <= PV + 1; v++) {
                for (int y = 0; y <= 3; y++) b.air(s, y, v);
            }
            b.set(s, 4, PV, pal.trim);
        }
        // opening toward the passage, with a window band above
        for (int u = -2; u <= 2; u++) {
            for (int y = 0; y <= 4; y++) b.air(u, y, HV1);
        }
        for (int u = -12; u <= 12; u++) {
            for (int y = 6; y <= 10; y++) {
                // Multiples of 7 (0, ±7) are skipped so the front-wall pillars keep running
                // through the band, which replaces the y 6 trim.
                if (Math.floorMod(u, 7) != 0) b.set(u, y, HV1, pal.glass);
            }
        }
        // hazard-framed bay door in the back wall
        for (int u = -9; u <= 9; u++) {
            // The door runs from y 0 to 12 across u -9 to 9 and replaces the back-wall pillars at
            // u = 0 and ±7. Its frame is the edge columns and the top row, checkered by (u + y)
            // parity.
            for (int y = 0; y <= H - 9; y++) {
                boolean frame = Math.abs(u) == 9 || y == H - 9;
                b.set(u, y, -HV0, frame ? ((u + y & 1) == 0 ? pal.yellow : pal.black)
                    : ((y % 2 == 0) ? pal.dark : pal.grey));
            }
        }
    }

    // ----------------------------------------------------- launch platform --
    private static void platform(Pal pal, Build b) {
        // The base disc has radius 7.5 with a steel core of radius 5.5, and a slab rail ring at
        // radius 8.5. This keeps the platform inside the hazard stripe, which starts at 9.5.
        b.disc(0, 0, PV, PR + 0.5, pal.base);
        b.disc(0, 0, PV, PR - 1.5, pal.steel);
        b.ring(0, 0, PV, PR + 1.5, 1, Build.slab(Blocks.SMOOTH_STONE_SLAB, false));
        // corner masts topped with end rods
        for (int[] c : new int[][]{{PR, PR}, {-PR, PR}, {PR, -PR}, {-PR, -PR}}) {
            for (int y = 0; y <= 5; y++) {
                b.set(c[0], y, PV + c[1], y == 5 ? pal.trim : pal.steel);
            }
            b.set(c[0], 6, PV + c[1], Blocks.END_ROD.defaultBlockState()
                .setValue(EndRodBlock.FACING, Direction.UP));
        }
        // The two rods stand at (10, PV + 1) and (-10, PV - 1), about 10 from the centre, over
        // opposite sides of the hazard stripe.
        for (int[] c : new int[][]{{10, 1}, {-10, -1}}) {
            b.set(c[0], 0, PV + c[1], Blocks.LIGHTNING_ROD.weathering()
                .unaffected().defaultBlockState());
        }
    }

    private static void crane(Pal pal, Build b) {
        // y = 17 keeps the rails below the glass band and roof. The rails run from v -45 to 5,
        // exactly the hangar interior between its walls at -46 and 6.
        int y = H - 4; // gantry rails high over the platform
        for (int v = PV - 25; v <= PV + 25; v++) {
            b.set(-12, y, v, pal.steel);
            b.set(12, y, v, pal.steel);
        }
        // The cross beam sits at v = PV + 4, steel every 4 blocks.
        for (int u = -12; u <= 12; u++) b.set(u, y, PV + 4, Math.abs(u) % 4 == 0 ? pal.steel : pal.yellow);
        // hoist chains ending in pressure plate hooks
        for (int s : new int[]{-3, 3}) {
            // The chains hang from y 16 to 11, and each plate hook sits at y 10.
            for (int yy = y - 1; yy >= y - 6; yy--) {
                b.set(s, yy, PV + 4, Blocks.IRON_CHAIN.defaultBlockState()
                    .setValue(ChainBlock.AXIS, Direction.Axis.Y));
            }
            b.set(s, y - 7, PV + 4, Blocks.HEAVY_WEIGHTED_PRESSURE_PLATE.defaultBlockState());
        }
        for (int v : new int[]{PV - 25, PV + 25}) {
            for (int s : new int[]{-12, 12}) {
                // The legs fill y 0 to 16 at the four rail ends, meeting the rails at y 17.
                for (int yy = 0; yy < y; yy++) b.set(s, yy, v, pal.steel);
            }
        }
    }

    private static void catwalks(Pal pal, Build b) {
        int y = 8;
        BlockState walk = Build.slab(Blocks.SMOOTH_STONE_SLAB, true);
        // The walk runs from v -45 to 4, leaving v 5 free for the ladders.
        for (int v = -HV0 + 1; v <= HV1 - 2; v++) {
            for (int s : new int[]{-1, 1}) {
                b.set(s * 27, y, v, walk); // walk rows along both long walls
                b.set(s * 26, y, v, walk);
                // The bars one block up at |u| = 25 form a rail on the inner edge of the two-block
                // walk at |u| 26-27.
                b.set(s * 25, y + 1, v, Blocks.IRON_BARS.defaultBlockState());
            }
        }
        // ladders up to the catwalks
        for (int s : new int[]{-1, 1}) {
            for (int yy = 0; yy <= y; yy++) {
                b.set(s * 27, yy, HV1 - 1, Blocks.LADDER.defaultBlockState()
                    .setValue(LadderBlock.FACING, Direction.NORTH));
            }
            // The top ladder cell at catwalk height is cleared so the climb opens next to the
            // walk's end at v = 4.
            b.air(s * 27, y, HV1 - 1);
        }
    }

    // ------------------------------------------------------ weapons lab --
    private static void research(Pal pal, Build b, Random r) {
        b.columns(-RU, RV0, RU, RV1, (u, v) -> {
            boolean edge = Math.abs(u) == RU || v == RV0 || v == RV1;
            // The lab uses single-block checkers instead of the 2x2 and 4x4 tiles outside, with
            // the shared light grid.
            b.set(u, -1, v, floorLight(u, v) ? pal.light : ((u + v & 1) == 0 ? pal.floor : pal.white));
            for (int y = 0; y < RH; y++) {
                if (!edge) {
                    b.air(u, y, v);
                    continue;
                }
                // Side pillars fall every 5 from v = 10 and end pillars at multiples of 5. u = ±20
                // is such a multiple, so every corner is a pillar.
                boolean pillar = Math.abs(u) == RU
                    ? Math.floorMod(v - RV0, 5) == 0
                    : Math.floorMod(u, 5) == 0;
                BlockState state = pillar ? pal.trim
                    : (y == 0 || y == RH - 1) ? pal.grey
                    : (y >= 2 && y <= 5) ? pal.glass : pal.white;
                b.set(u, y, v, state);
            }
            b.set(u, RH, v, edge ? pal.trim : pal.roof);
            // Ceiling lights sit at u ≡ 2 and v - 10 ≡ 2 mod 5, midway between pillar lines.
            if (!edge && Math.floorMod(u, 5) == 2 && Math.floorMod(v - RV0, 5) == 2) {
                b.set(u, RH - 1, v, pal.light);
            }
        });
        // doorways at both ends, double door at the front + lantern
        for (int u = -1; u <= 1; u++) {
            for (int y = 0; y <= 2; y++) {
                b.air(u, y, RV1);
                b.air(u, y, RV0);
            }
        }
        b.door(-1, 0, RV1, pal.door, Direction.NORTH);
        b.door(1, 0, RV1, pal.door, Direction.NORTH);
        b.set(0, 3, RV1 + 1, Build.hanging(pal.lantern));
        for (int u = -6; u <= 6; u++) b.set(u, 6, RV1 + 1, pal.trim);

        // Display plinth with a glass case and an end rod
        b.box(-2, 0, 18, 2, 0, 22, Blocks.POLISHED_ANDESITE.defaultBlockState());
        // The glass case fills the plinth's centre 3x3 at y 1, so the rod at y 2 sits on glass
        // above the plinth centre (0, 20).
        b.box(-1, 1, 19, 1, 1, 21, pal.glass);
        b.set(0, 2, 20, Blocks.END_ROD.defaultBlockState().setValue(EndRodBlock.FACING, Direction.UP));
        // bench rows along both side walls: screens and smithing or cartography tables
        for (int v = 12; v <= 28; v += 3) {
            for (int s : new int[]{-1, 1}) {
                int u = s * 18;
                b.set(u, 0, v, Build.slab(Blocks.SMOOTH_STONE_SLAB, true));
                b.set(u, 0, v + 1, Build.slab(Blocks.SMOOTH_STONE_SLAB, true));
                b.set(u + s, 1, v, Blocks.STAINED_GLASS_PANE.black().defaultBlockState());
                b.set(u, 1, v + 1, r.nextBoolean() ? Blocks.SMITHING_TABLE.defaultBlockState()
                    : Blocks.CARTOGRAPHY_TABLE.defaultBlockState());
            }
        }
        // control panel strip along the back wall
        for (int u = -17; u <= -11; u++) {
            b.set(u, 0, RV0 + 1, pal.black);
            // Redstone blocks land at even u (-16, -14, -12). & 1 reads parity correctly for
            // negatives.
            b.set(u, 1, RV0 + 1, (u & 1) == 0 ? Blocks.REDSTONE_BLOCK.defaultBlockState() : pal.black);
            b.set(u, 2, RV0 + 1, pal.black);
        }
        // Chests sit at (17, 0, 11) and (15, 0, 11), and the barrel at (-19, 0, 29), each naming
        // its loot table.
        b.chest(RU - 3, 0, RV0 + 1, Direction.SOUTH, "shincolle:chests/weapons");
        b.chest(RU - 5, 0, RV0 + 1, Direction.SOUTH, "shincolle:chests/weapons");
        b.barrel(-RU + 1, 0, RV1 - 1, "shincolle:chests/lab");
        // glazing around the back doorway
        for (int u = -8; u <= 8; u++) {
            for (int y = 2; y <= 5; y++) {
                // Leaves the 3-wide doorway open at y 2. Elsewhere the glazing replaces back-wall
                // pillars at u = 0 and ±5 from y 2 to 5.
                if (Math.abs(u) <= 1 && y <= 2) continue;
                b.set(u, y, RV0, pal.glass);
            }
        }
    }

    /** Covered passage linking the hangar and the research wing. */
    private static void passage(Pal pal, Build b) {
        // The passage fills v 7 to 9, exactly between the hangar wall (6) and the wing wall (10).
        for (int v = HV1 + 1; v < RV0; v++) {
            for (int u = -3; u <= 3; u++) {
                b.set(u, -1, v, pal.floor2);
                for (int y = 0; y <= 5; y++) {
                    // Walls at |u| = 3 carry a glass strip at y 2-3. The air below the y 5 roof
                    // clears y 0 to 4, matching the hangar opening's height.
                    b.set(u, y, v, Math.abs(u) == 3
                        ? (y >= 2 && y <= 3 ? pal.glass : pal.white)
                        : (y == 5 ? pal.roof : Blocks.AIR.defaultBlockState()));
                }
            }
        }
    }

    // ------------------------------------------------------------- yards --
    private static void yard(Pal pal, Build b) {
        // flood poles along both side yards
        for (int v = -44; v <= 30; v += 20) {
            for (int s : new int[]{-1, 1}) {
                b.floodPole(s * 31, v, pal.base, Blocks.IRON_BARS.defaultBlockState(), 4);
            }
        }
        // corner storage piles
        for (int[] c : new int[][]{{-31, -47}, {29, -47}}) {
            b.box(c[0], 0, c[1], c[0] + 1, 1, c[1] + 1, Blocks.IRON_BLOCK.defaultBlockState());
            b.set(c[0] + 2, 0, c[1], Blocks.COPPER_BLOCK.waxed().unaffected().defaultBlockState());
            b.set(c[0] + 2, 0, c[1] + 1, Blocks.REDSTONE_BLOCK.defaultBlockState());
        }
        // round tanks beside the research wing
        for (int s : new int[]{-1, 1}) {
            // The tanks are centred at u = ±28, v = 18 and span roughly u 26 to 30, between the
            // wing (|u| <= 20) and the outer wall.
            int u = s * HU;
            b.cylinder(u, 0, HV1 + 12, 2.2, 6, pal.white, false);
            b.disc(u, 6, HV1 + 12, 2.2, pal.trim);
        }
    }

    // ------------------------------------------------------------- people --
    private static void people(Pal pal, Build b, SitePiece p, Random r) {
        int f = p.faction;
        BlockPos lab = new BlockPos(p.x0, p.y0, p.z0);
        // rot & 3 gives 0 to 3, so facings are 0, 90, 180 or 270 degrees.
        float toAltar = 90f * (p.rot & 3);
        // weapon spawn on the launch platform, tied to the site origin
        PortBuilder.at(b, 0, 1, PV, (x, y, z) -> Spawns.weapon(b.level, f, x, y, z, toAltar, p.x0, p.z0));
        // Scientists in the research wing
        int[][] sci = {{-6, 14}, {6, 15}, {-RU + 8, 24}, {RU - 8, 25}, {0, 26}};
        for (int i = 0; i < sci.length; i++) {
            int[] s = sci[i];
            // Copied into a per-iteration local because the lambda cannot capture the changing
            // loop variable i. The 977 stride gives each scientist its own seed.
            long seed = p.seed + i * 977L;
            // r.nextFloat runs inside the callback, so the draw happens when PortBuilder.at
            // invokes it.
            PortBuilder.at(b, s[0], 0, s[1], (x, y, z) -> Spawns.scientist(b.level, f, x, y, z,
                r.nextFloat() * 360f, seed, lab));
        }
        // Guards: hangar floor, back wall, main gate and hangar side doors
        int[][] guards = {
            {-24, -30, 1}, {24, -30, 1}, {-24, -8, 0}, {24, -8, 0},
            {-10, -42, 0}, {10, -42, 0},
            {-5, OV1 - 2, 1}, {5, OV1 - 2, 1},
            {-HU, PV, 0}, {HU, PV, 0},
        };
        for (int i = 0; i < guards.length; i++) {
            int[] g = guards[i];
            // Like the scientists, each guard gets a distinct seed (31 apart) and its own captured
            // copies of seed and g.
            long seed = p.seed + 31L * i;
            PortBuilder.at(b, g[0], 0, g[1], (x, y, z) -> Spawns.soldier(b.level, f, x, y, z,
                toAltar, seed, g[2]));
        }
    }
}
