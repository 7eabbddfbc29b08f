/*
 * Stamps a lab site into a Build in site-local (u, y, v) coordinates, with y=-1 as the floor
 * layer. build() picks a palette by faction and seeds one Random from the site seed. It then calls
 * the part builders in a fixed order: footprint, hall shell, floodlight poles, reactor, ring,
 * coils, tanks, benches, servers, roof dish and people. Later calls overwrite cells set by earlier
 * ones, so the hall's air and floor are laid before the fittings placed inside it. The same Random
 * feeds benches and then people, so its draws depend on that call order.
 */
package com.brirera.shincolle.worldgen;

import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.utility.FactionHelper;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndRodBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Geometry for the lab site: a ground-floor research hall with ceiling lights and floodlights,
 * a central reactor core, a resonance ring, copper tesla coils, a row of tanks, equipment benches,
 * server racks, a dish on the roof, 4–6 scientists and two guards. Coordinates are site-local;
 * the hall spans u in [-18,18], v in [-15,11], 10 interior cells high.
 */
public final class LabBuilder {
    private LabBuilder() {}

    /**
     * One block per building role, so every part builder can draw from either faction's set
     * without branching; door is a Block rather than a state because b.door takes the block.
     */
    private record Pal(BlockState wall, BlockState wall2, BlockState trim, BlockState floor, BlockState floor2,
                       BlockState glass, BlockState pane, BlockState metal, BlockState light, Block door,
                       BlockState roof) {}

    /**
     * Abyssal sites get blackstone, deepslate, red glass, netherite and shroomlight; any other
     * faction gets white concrete, calcite, light-blue glass, iron and sea lanterns.
     */
    private static Pal pal(boolean abyss) {
        if (abyss) return new Pal(Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                Blocks.POLISHED_BLACKSTONE.defaultBlockState(), Blocks.RED_NETHER_BRICKS.defaultBlockState(),
                Blocks.DEEPSLATE_TILES.defaultBlockState(), Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
                Blocks.TINTED_GLASS.defaultBlockState(), Blocks.STAINED_GLASS_PANE.red().defaultBlockState(),
                Blocks.NETHERITE_BLOCK.defaultBlockState(), Blocks.SHROOMLIGHT.defaultBlockState(),
                Blocks.CRIMSON_DOOR, Blocks.DEEPSLATE_TILES.defaultBlockState());
        return new Pal(Blocks.CONCRETE.white().defaultBlockState(), Blocks.CALCITE.defaultBlockState(),
                Blocks.CONCRETE.lightBlue().defaultBlockState(), Blocks.POLISHED_ANDESITE.defaultBlockState(),
                Blocks.SMOOTH_STONE.defaultBlockState(), Blocks.STAINED_GLASS.lightBlue().defaultBlockState(),
                Blocks.STAINED_GLASS_PANE.lightBlue().defaultBlockState(), Blocks.IRON_BLOCK.defaultBlockState(),
                Blocks.SEA_LANTERN.defaultBlockState(), Blocks.IRON_DOOR,
                Blocks.CONCRETE.lightGray().defaultBlockState());
    }

    // ───── zone model (u,v) ─────
    public static final int HU = 18, HV0 = 15, HV1 = 11, H = 10;

    /** Whether the floor cell at (u, v) gets a light block. */
    public static boolean floorLight(int u, int v) {
        // A light needs both coordinates congruent to 3 mod 7, inside the padded footprint, off
        // the hall's wall lines and off the entrance strip. For example (3, 3) and (-4, -11)
        // qualify, since floorMod(-4,7)=3 and floorMod(-11,7)=3; u=-18 also has floorMod 3, so the
        // wall test is what keeps lights out of the west wall's base.
        return Math.abs(u) <= 22 && v >= -19 && v <= 18
                && !(Math.abs(u) == HU && v >= -HV0 && v <= HV1) && !((v == -HV0 || v == HV1) && Math.abs(u) <= HU)
                && !(Math.abs(u) <= 2 && v > HV1) && Math.floorMod(u, 7) == 3 && Math.floorMod(v, 7) == 3;
    }

    /** Floodlight positions (u, y, v) hung below the hall ceiling. */
    public static int[][] hallFloods() { return new int[][]{{-9, 9, -2}, {9, 9, -2}}; }

    // ───── stamp ─────
    public static void build(SitePiece p, Build b) {
        boolean abyss = p.faction == FactionHelper.ABYSSAL;
        Pal pal = pal(abyss);
        // Seeded from the site seed so bench pots, the scientist count and scientist facings
        // repeat for the same site.
        Random r = new Random(p.seed);

        // footprint: floor with lights and entrance path, stone foundation, cleared space above
        b.columns(-23, -20, 23, 19, (u, v) -> {
            // The entrance path is the five-wide strip |u| <= 2 south of the door wall; it gets
            // plain floor2 instead of the checkerboard.
            boolean path = Math.abs(u) <= 2 && v > HV1;
            // Off the path the floor alternates by the parity of u+v; & 1 gives the right parity
            // for negatives too, e.g. u+v=-3 gives 1.
            b.set(u, -1, v, floorLight(u, v) ? pal.light : (path ? pal.floor2
                    : ((u + v) & 1) == 0 ? pal.floor : pal.floor2));
            b.foundation(u, v, -2, Blocks.STONE.defaultBlockState(), 10);
            // The column above the floor is cleared up to y=24 so terrain does not intrude into
            // the hall or around the roof dish, which reaches y=16.
            b.clear(u, v, 0, 24);
        });

        // The hall must follow the footprint so its floor pattern replaces the checkerboard inside
        // the walls, and precede the fittings so its interior air fill does not erase them.
        hall(b, pal, abyss);
        // floodlight poles on either side of the entrance path
        for (int s : new int[]{-1, 1}) b.floodPole(s * 6, 16, pal.wall2, Blocks.IRON_BARS.defaultBlockState(), 4);
        reactor(b, pal, 0, -8, abyss);
        ring(b, pal, -11, -3);
        tesla(b, 11, -6, abyss);
        tesla(b, 11, 2, abyss);
        tanks(b, pal, abyss);
        benches(b, pal, abyss, r);
        servers(b, pal);
        dish(b, pal, 11, -9);
        // people runs last and draws from r after benches, so reordering these calls changes the
        // scientist count and facings for a given seed.
        people(b, p, r);
    }

    // ───── hall shell + ceiling lights + entrance ─────
    private static void hall(Build b, Pal pal, boolean abyss) {
        b.columns(-18, -15, 18, 11, (u, v) -> {
            boolean edge = u == -18 || u == 18 || v == -15 || v == 11;
            boolean corner = (u == -18 || u == 18) && (v == -15 || v == 11);
            // Integer division truncates toward zero, so the 3x3 floor tiles meet at a five-wide
            // tile spanning u and v in [-2, 2].
            b.set(u, -1, v, floorLight(u, v) ? pal.light : (((u / 3 + v / 3) & 1) == 0 ? pal.floor : pal.floor2));
            for (int y = 0; y < H; y++) {
                // Interior cells get air in all ten wall rows; only edge cells get wall blocks.
                if (!edge) { b.air(u, y, v); continue; }
                // Pillars stand at the corners and every 6 blocks along each wall: on the north
                // and south walls at u = -18, -12, ..., 18, on the side walls at v = -12, -6, 0,
                // 6.
                boolean pillar = corner || edge && (v == -HV0 || v == HV1 ? Math.floorMod(u, 6) == 0 : Math.floorMod(v, 6) == 0);
                BlockState s;
                // Non-pillar rows: y=0 and y=9 are wall2 bands, y 2–6 a glass strip, and y 1, 7, 8
                // plain wall.
                if (pillar) s = pal.trim;
                else if (y == 0 || y == H - 1) s = pal.wall2;
                else if (y >= 2 && y <= 6) s = pal.glass;
                else s = pal.wall;
                b.set(u, y, v, s);
            }
            // ceiling: trim at the rim, glass skylight band over the center,
            // and lights on a 6-block grid just below the roof
            boolean band = Math.abs(u) <= 3 && !edge;
            // The ceiling sits at y=H=10, one above the top wall row, with the skylight over |u|
            // <= 3.
            b.set(u, H, v, edge ? pal.trim : (band ? pal.glass : pal.roof));
            // Ceiling lights land only at u in {-15, -9, 9, 15}: u=±3 also has floorMod 3 but lies
            // in the skylight band.
            if (!edge && !band && Math.floorMod(u, 6) == 3 && Math.floorMod(v, 6) == 3) b.set(u, H - 1, v, pal.light);
        });
        // floodlights hung from the ceiling
        for (int[] f : hallFloods()) b.set(f[0], f[1], f[2], Build.floodlight(true));
        // south wall: double door with glass transom, hanging lantern and trim canopy
        for (int du = -1; du <= 1; du++) { for (int y = 0; y < 4; y++) b.air(du, y, HV1); b.set(du, 4, HV1, pal.glass); }
        // The doors go at u=-1 and u=1 in the opening carved just above, facing north into the
        // hall; carving first keeps the wall from replacing them.
        b.door(-1, 0, HV1, pal.door, Direction.NORTH);
        b.door(1, 0, HV1, pal.door, Direction.NORTH);
        b.set(0, 4, HV1 + 1, Build.hanging(abyss ? Blocks.SOUL_LANTERN : Blocks.LANTERN));
        // The canopy sits one block outside the door wall at y=7, nine blocks wide from u=-4 to 4.
        for (int du = -4; du <= 4; du++) b.set(du, 7, HV1 + 1, pal.trim);
    }

    // ───── central cylindrical reactor core ─────
    private static void reactor(Build b, Pal pal, int cu, int cv, boolean abyss) {
        // Centered at (0, -8): a metal floor disc of radius 4.5, a slab collar, an 8-high glass
        // cylinder and a metal cap disc at y=8.
        b.disc(cu, -1, cv, 4.5, pal.metal);
        b.ring(cu, 0, cv, 4.5, 1.2, Build.slab(abyss ? Blocks.POLISHED_BLACKSTONE_SLAB : Blocks.SMOOTH_STONE_SLAB, false));
        b.cylinder(cu, 0, cv, 3.2, 8, pal.glass, true);
        b.disc(cu, 8, cv, 3.6, pal.metal);
        // The core column is set after the cylinder so it replaces whatever the cylinder put at
        // the center; even y gets resonite and odd y amethyst, so y=0 is resonite and y=7
        // amethyst.
        for (int y = 0; y < 8; y++) b.set(cu, y, cv, y % 2 == 0 ? ModBlocks.BlockResonite.defaultBlockState()
                : Blocks.AMETHYST_BLOCK.defaultBlockState());
        for (int[] c : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            // Rods stand on the four neighbours of the core, pointing up from the floor and down
            // from y=7.
            b.set(cu + c[0], 0, cv + c[1], Blocks.END_ROD.defaultBlockState().setValue(EndRodBlock.FACING, Direction.UP));
            b.set(cu + c[0], 7, cv + c[1], Blocks.END_ROD.defaultBlockState().setValue(EndRodBlock.FACING, Direction.DOWN));
        }
        // At y=H-1=9, on top of the cap disc at y=8 and just under the ceiling.
        b.set(cu, H - 1, cv, Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState()
                .setValue(LightningRodBlock.FACING, Direction.UP));
        // copper pipes under the ceiling running out to both side walls
        BlockState pipe = Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState();
        // Pipes run at y=8 from four blocks out from the core to u=17 and u=-17, stopping one
        // short of the side walls at u=±18.
        for (int u = cu + 4; u < 18; u++) b.set(u, 8, cv, pipe);
        for (int u = cu - 4; u > -18; u--) b.set(u, 8, cv, pipe);
        b.set(cu + 4, 8, cv, pipe);
        b.set(cu - 4, 8, cv, pipe);
    }

    // ───── upright resonance ring (thin metal circle + end-rod emitters) ─────
    private static void ring(Build b, Pal pal, int cu, int cv) {
        double cy = 4, rr = 3.6;
        for (int y = 0; y <= 8; y++) for (int dv = -5; dv <= 5; dv++) {
            // Cells of an upright circle in the v-y plane at u=cu, centered at y=4, are kept when
            // their distance lies in (3.0, 4.1]. For example (dv=0, y=0) has d=4 and becomes
            // metal, while (dv=3, y=4) has d=3 and stays free for an emitter.
            double d = Math.hypot(dv, y - cy);
            if (d <= rr + 0.5 && d > rr - 0.6) b.set(cu, y, cv + dv, pal.metal);
        }
        // The four emitters sit just inside the ring at distance 3 and each points toward its
        // center.
        b.set(cu, 1, cv, Blocks.END_ROD.defaultBlockState().setValue(EndRodBlock.FACING, Direction.UP));
        b.set(cu, 7, cv, Blocks.END_ROD.defaultBlockState().setValue(EndRodBlock.FACING, Direction.DOWN));
        b.set(cu, 4, cv + 3, Blocks.END_ROD.defaultBlockState().setValue(EndRodBlock.FACING, Direction.NORTH));
        b.set(cu, 4, cv - 3, Blocks.END_ROD.defaultBlockState().setValue(EndRodBlock.FACING, Direction.SOUTH));
        // base: trim plate with resonite inlays + target/lectern console
        for (int du = -2; du <= 2; du++) for (int dv = -2; dv <= 2; dv++) b.set(cu + du, -1, cv + dv, pal.trim);
        b.set(cu + 1, -1, cv, ModBlocks.BlockResonite.defaultBlockState());
        b.set(cu - 1, -1, cv, ModBlocks.BlockResonite.defaultBlockState());
        // The console stands four blocks east of the ring: a lectern flanked by targets, with
        // lights on the targets.
        b.set(cu + 4, 0, cv - 1, Blocks.TARGET.defaultBlockState());
        b.set(cu + 4, 0, cv, Blocks.LECTERN.defaultBlockState().setValue(LecternBlock.FACING, Direction.EAST));
        b.set(cu + 4, 0, cv + 1, Blocks.TARGET.defaultBlockState());
        b.set(cu + 4, 1, cv - 1, pal.light);
        b.set(cu + 4, 1, cv + 1, pal.light);
    }

    // ───── copper tesla coil ─────
    private static void tesla(Build b, int cu, int cv, boolean abyss) {
        // Coil base: 3x3 copper at y=0 around (cu, cv); build places coils at (11, -6) and (11,
        // 2).
        for (int du = -1; du <= 1; du++) for (int dv = -1; dv <= 1; dv++)
            b.set(cu + du, 0, cv + dv, Blocks.COPPER_BLOCK.waxed().unaffected().defaultBlockState());
        // The column y 1–4 alternates waxed cut copper, unaffected at even y and exposed at odd y,
        // and is topped at y=5 by a lightning rod.
        for (int y = 1; y <= 4; y++) b.set(cu, y, cv, y % 2 == 0
                ? Blocks.CUT_COPPER.waxed().unaffected().defaultBlockState()
                : Blocks.CUT_COPPER.waxed().exposed().defaultBlockState());
        b.set(cu, 5, cv, Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState()
                .setValue(LightningRodBlock.FACING, Direction.UP));
        // Four emitters at y=4 point outward from the column.
        b.set(cu + 1, 4, cv, Blocks.END_ROD.defaultBlockState().setValue(EndRodBlock.FACING, Direction.EAST));
        b.set(cu - 1, 4, cv, Blocks.END_ROD.defaultBlockState().setValue(EndRodBlock.FACING, Direction.WEST));
        b.set(cu, 4, cv + 1, Blocks.END_ROD.defaultBlockState().setValue(EndRodBlock.FACING, Direction.SOUTH));
        b.set(cu, 4, cv - 1, Blocks.END_ROD.defaultBlockState().setValue(EndRodBlock.FACING, Direction.NORTH));
        // iron-bar safety cage around the coil, open on the south side
        BlockState bars = Blocks.IRON_BARS.defaultBlockState();
        // Bars fill the square ring at distance 2, one block outside the copper base, except (0,
        // +2), which leaves a gap on the +v side.
        for (int du = -2; du <= 2; du++) for (int dv = -2; dv <= 2; dv++)
            if ((Math.abs(du) == 2 || Math.abs(dv) == 2) && !(du == 0 && dv == 2)) b.set(cu + du, 0, cv + dv, bars);
    }

    // ───── tank row: glass cylinders with liquid (lava in the outer tanks for abyss) ─────
    private static void tanks(Build b, Pal pal, boolean abyss) {
        // Tanks sit at v=-13, two blocks inside the north wall at v=-15.
        for (int cu : new int[]{-15, -6, 6, 15}) {
            int cv = -13;
            b.cylinder(cu, 0, cv, 1.5, 6, pal.glass, true);
            // In Java -15 % 2 is -1, so both u=-15 and u=15 count as odd and hold lava for abyss,
            // while u=-6 and 6 hold water; other factions get water in every tank.
            BlockState in = (abyss && cu % 2 != 0 ? Blocks.LAVA : Blocks.WATER).defaultBlockState();
            // Liquid is written after the glass cylinder and fills the center column y 0–5.
            for (int y = 0; y < 6; y++) b.set(cu, y, cv, in);
            b.disc(cu, 6, cv, 1.6, pal.metal);
            b.disc(cu, -1, cv, 1.6, pal.metal);
        }
    }

    // ───── research benches: counters, brewing, crafters, pots, books ─────
    private static void benches(Build b, Pal pal, boolean abyss, Random r) {
        Block counter = abyss ? Blocks.POLISHED_BLACKSTONE_SLAB : Blocks.SMOOTH_QUARTZ_SLAB;
        for (int side : new int[]{-1, 1}) {
            // Benches line u=±17, one block inside the side walls, from v=-10 to 7.
            int u = side * 17;
            for (int v = -10; v <= 7; v++) {
                // 7v is congruent to v mod 6, so k steps by one per block, and +3 and -3 are
                // congruent too, so both walls follow the same cycle. For example v=-10 gives
                // floorMod(-67,6)=5, a bookshelf, and v=-9 gives 0, a brewing stand.
                int k = Math.floorMod(v * 7 + side * 3, 6);
                BlockState s = switch (k) {
                    case 0 -> Blocks.BREWING_STAND.defaultBlockState();
                    case 1 -> Blocks.CAULDRON.defaultBlockState();
                    case 2, 4 -> Build.slab(counter, true);
                    case 3 -> Blocks.CRAFTING_TABLE.defaultBlockState();
                    default -> Blocks.BOOKSHELF.defaultBlockState();
                };
                b.set(u, 0, v, s);
                // Because of short-circuit &&, r is drawn only at k==2 cells, so the number of
                // draws per build is fixed by the layout.
                if (k == 2 && r.nextBoolean()) b.set(u, 1, v, Blocks.FLOWER_POT.defaultBlockState());
                // Counters at k==4 always carry an amethyst cluster.
                if (k == 4) b.set(u, 1, v, Blocks.AMETHYST_CLUSTER.defaultBlockState());
            }
        }
        // Loot chests sit past the bench rows at v=9, facing into the hall.
        b.chest(-17, 0, 9, Direction.EAST, "shincolle:chests/lab");
        b.chest(17, 0, 9, Direction.WEST, "shincolle:chests/lab");
    }

    // ───── server racks: observer/dispenser stacks with lights ─────
    private static void servers(Build b, Pal pal) {
        for (int u = 3; u <= 8; u++) for (int y = 0; y < 3; y++) {
            // Lights follow a diagonal where (u+y) % 3 == 0, e.g. (3,0), (5,1), (4,2); other cells
            // are observers at even u and dispensers at odd u. Each state goes to both u and -u,
            // so the two racks at v=6 mirror across the entrance axis.
            BlockState s = (u + y) % 3 == 0 ? pal.light
                    : ((u % 2 == 0 ? Blocks.OBSERVER : Blocks.DISPENSER).defaultBlockState());
            b.set(u, y, 6, s);
            b.set(-u, y, 6, s);
        }
    }

    // ───── roof dish: pole + widening reflector rings + top rod ─────
    private static void dish(Build b, Pal pal, int cu, int cv) {
        // y0=11 is one above the ceiling at y=10, so the pole base rests on the roof.
        int y0 = 11;
        b.set(cu, y0, cv, pal.metal);
        for (int k = 1; k <= 4; k++)
            b.ring(cu, y0 + k, cv, 1.0 + k * 0.9, 1.2, k == 4 ? pal.trim : pal.wall);
        // The bars are set after the rings, so they form a mast through the ring centers.
        for (int y = y0 + 1; y <= y0 + 4; y++) b.set(cu, y, cv, Blocks.IRON_BARS.defaultBlockState());
        b.set(cu, y0 + 5, cv, Blocks.LIGHTNING_ROD.weathering().unaffected().defaultBlockState()
                .setValue(LightningRodBlock.FACING, Direction.UP));
    }

    // ───── scientists + two guards at the entrance ─────
    private static void people(Build b, SitePiece p, Random r) {
        int f = p.faction;
        BlockPos lab = new BlockPos(p.x0, p.y0, p.z0);
        // Spots are used in order, so n=4 fills the first four of the seven spots and n=6 the
        // first six.
        int n = 4 + r.nextInt(3); // 4–6 scientists
        int[][] spots = {{-6, -2}, {6, -1}, {-3, 2}, {3, 3}, {-14, -6}, {14, 0}, {0, 2}};
        for (int i = 0; i < n; i++) {
            int[] s = spots[i];
            // Each scientist gets its own seed, spaced 977 apart from the site seed.
            long seed = p.seed + i * 977L;
            PortBuilder.at(b, s[0], 0, s[1], (x, y, z) -> Spawns.scientist(b.level, f, x, y, z,
                    r.nextFloat() * 360f, seed, lab));
        }
        // Guards stand at u=±3, v=13, two blocks outside the door wall on either side of the path,
        // with fixed seeds offset by 11 and 13.
        PortBuilder.at(b, -3, 0, 13, (x, y, z) -> Spawns.soldier(b.level, f, x, y, z, 0f, p.seed + 11, 1));
        PortBuilder.at(b, 3, 0, 13, (x, y, z) -> Spawns.soldier(b.level, f, x, y, z, 0f, p.seed + 13, 1));
    }
}
