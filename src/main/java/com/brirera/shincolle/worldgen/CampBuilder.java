/*
 * Lays out a faction camp relative to a centre at (0,0,0), where ground sits at y -1 and
 * everything else stands from y 0 up. All random choices come from one Random seeded with p.seed,
 * so reordering any r call shifts every later choice. The faction only picks materials: abyssal
 * camps use dark oak, soul blocks and black or red cloth, and all others use spruce and white or
 * blue. The build steps run in order, calling tent, lookout and people, which reuse the same
 * Random.
 */
package com.brirera.shincolle.worldgen;

import com.brirera.shincolle.utility.FactionHelper;

import java.util.Random;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A faction camp: a worn circular clearing around a campfire, a leader tent, two or three
 * crew tents, loose supplies, a palisade ring with lantern posts, a banner pole with an
 * optional lookout, and a few soldiers with their leader.
 */
public final class CampBuilder {

    /** Radius of the camp clearing. */
    public static final int R = 10;

    private CampBuilder() {}

    public static void build(SitePiece p, Build b) {
        java.util.Random r = new java.util.Random(p.seed);
        boolean abyss = p.faction == FactionHelper.ABYSSAL;
        BlockState cloth = (abyss ? Blocks.WOOL.black() : Blocks.WOOL.white()).defaultBlockState();
        BlockState cloth2 = (abyss ? Blocks.WOOL.red() : Blocks.WOOL.blue()).defaultBlockState();
        BlockState carpet = (abyss ? Blocks.CARPET.red() : Blocks.CARPET.blue()).defaultBlockState();
        Block log = abyss ? Blocks.DARK_OAK_LOG : Blocks.SPRUCE_LOG;
        Block fence = abyss ? Blocks.DARK_OAK_FENCE : Blocks.SPRUCE_FENCE;
        Block lantern = abyss ? Blocks.SOUL_LANTERN : Blocks.LANTERN;

        // 1. worn ground that follows the land
        b.columns(-(R + 1), -(R + 1), R + 1, R + 1, (u, v) -> {
            double d = Math.hypot(u, v);
            // The loop covers the 23 by 23 square, and this cut keeps a disc of radius 10.5.
            if (d > R + 0.5) return;
            // The & binds after the sums, so h is (u*31 + v*17) masked to 0..7, including for
            // negative u or v. For example, u=1, v=0 gives 31 & 7 = 7, which makes coarse dirt on
            // a non-abyssal camp.
            int h = u * 31 + v * 17 & 7;
            BlockState g;
            if (d < 3.2) g = (abyss ? Blocks.SOUL_SOIL : Blocks.COARSE_DIRT).defaultBlockState();
            else if (abyss) g = (h < 4 ? Blocks.COARSE_DIRT : h < 6 ? Blocks.SOUL_SOIL : Blocks.MUD).defaultBlockState();
            else g = (h < 3 ? Blocks.DIRT_PATH : h < 6 ? Blocks.GRASS_BLOCK : Blocks.COARSE_DIRT).defaultBlockState();
            b.set(u, -1, v, g);
            b.foundation(u, v, -2, Blocks.DIRT.defaultBlockState(), 6);
            b.clear(u, v, 0, 10);
        });

        // 2. central campfire, lit
        b.set(0, 0, 0, (abyss ? Blocks.SOUL_CAMPFIRE : Blocks.CAMPFIRE).defaultBlockState()
                .setValue(CampfireBlock.LIT, true));
        // Cobblestone goes under the four diagonal neighbours of the fire.
        for (int[] c : new int[][]{{-1, -1}, {1, -1}, {-1, 1}, {1, 1}}) {
            b.set(c[0], -1, c[1], Blocks.COBBLESTONE.defaultBlockState());
        }
        b.set(3, 0, 0, Build.axis(Blocks.STRIPPED_SPRUCE_LOG, Direction.Axis.Z));
        b.set(-3, 0, 0, Build.axis(Blocks.STRIPPED_SPRUCE_LOG, Direction.Axis.Z));
        b.set(0, 0, 3, Build.axis(Blocks.STRIPPED_SPRUCE_LOG, Direction.Axis.X));
        if (r.nextBoolean()) b.set(1, 0, 3, Build.axis(Blocks.STRIPPED_SPRUCE_LOG, Direction.Axis.X));

        // 3. leader tent north of the fire, facing it, with the bed and the chest
        tent(b, 0, -4, Direction.SOUTH, 3, 6, cloth, cloth2, carpet,
                (abyss ? Blocks.BED.red() : Blocks.BED.blue()), true);

        // 4. crew tents around the edge
        int small = 2 + r.nextInt(2);
        // small is 2 or 3 and first is 0 or 1, so spots are taken cyclically from index first. For
        // example, small=2 and first=1 use (5,1) then (-1,5).
        int[][] spots = {{-5, 1}, {5, 1}, {-1, 5}};
        int first = r.nextInt(2);
        for (int i = 0; i < small; i++) {
            int[] s = spots[(first + i) % spots.length];
            // The tent faces the fire along its dominant axis. (5,1) has |5| > |1| and x > 0, so
            // it faces WEST, while (-1,5) faces NORTH.
            Direction f = Math.abs(s[0]) > Math.abs(s[1])
                    ? (s[0] > 0 ? Direction.WEST : Direction.EAST)
                    : (s[1] > 0 ? Direction.NORTH : Direction.SOUTH);
            tent(b, s[0], s[1], f, 2, 4, cloth, (i % 2 == 0 ? cloth : cloth2), null,
                    (abyss ? Blocks.BED.black() : Blocks.BED.white()), false);
        }

        // 5. loose supplies
        for (int[] c : new int[][]{{7, -3}, {8, -2}, {-8, -3}}) {
            b.barrel(c[0], 0, c[1], "shincolle:chests/camp");
            if (r.nextBoolean()) b.set(c[0], 1, c[1], Blocks.BARREL.defaultBlockState());
        }
        b.set(-7, 0, -4, Blocks.HAY_BLOCK.defaultBlockState());
        if (r.nextBoolean()) b.set(-7, 0, -5, Blocks.HAY_BLOCK.defaultBlockState());
        b.set(7, 0, -4, Blocks.TNT.defaultBlockState());

        // 6. palisade ring and lantern posts
        b.columns(-(R + 1), -(R + 1), R + 1, R + 1, (u, v) -> {
            double d = Math.hypot(u, v);
            // The palisade is a band between 9.4 and 10.4, just inside the 10.5 ground disc.
            if (d <= 9.4 || d > 10.4) return;
            // This leaves a gate three blocks wide wherever the ring crosses either axis.
            if (Math.abs(u) <= 1 || Math.abs(v) <= 1) return;
            if ((u * 7 + v * 13 & 7) == 0) return; // scattered gaps in the palisade
            b.set(u, 0, v, Build.axis(log, Direction.Axis.Y));
            b.set(u, 1, v, fence.defaultBlockState());
        });
        // Each post stands about 9.2 from the centre, beside a gate, with the lantern on top of
        // two fences.
        for (int[] c : new int[][]{{2, R - 1}, {-2, R - 1}, {R - 1, 2}, {-(R - 1), -2}}) {
            b.set(c[0], 0, c[1], fence.defaultBlockState());
            b.set(c[0], 1, c[1], fence.defaultBlockState());
            b.set(c[0], 2, c[1], lantern.defaultBlockState());
        }

        // 7. a banner pole and, usually, a lookout post at the north end of camp
        for (int y = 0; y < 5; y++) b.set(-4, y, -(R - 2), fence.defaultBlockState());
        // Three cloth2 blocks hang east of the pole's top to make the flag.
        b.set(-3, 4, -(R - 2), cloth2); b.set(-2, 4, -(R - 2), cloth2); b.set(-3, 3, -(R - 2), cloth2);
        // This is true for two of the three values of nextInt(3), so a lookout appears about two
        // times in three.
        if (r.nextInt(3) != 0) lookout(b, 4, -(R - 2), log, fence, lantern);

        // people runs last, so its draws come after every layout draw.
        people(b, p, r);
    }

    /** Peaked tent, closed at the back and open at the front. */
    private static void tent(Build b, int cu, int cv, Direction front, int w, int len,
                             BlockState cloth, BlockState ridge, BlockState carpet, Block bed, boolean leader) {
        // (ax,az) steps toward the open front, and (sx,sz) is that step turned sideways. Row t
        // counts backward from the front row at (cu,cv), so t = len-1 is the closed back wall.
        int ax = front.getStepX(), az = front.getStepZ();
        int sx = -az, sz = ax;
        for (int t = 0; t < len; t++) for (int s = -w; s <= w; s++) {
            int u = cu - ax * t + sx * s, v = cv - az * t + sz * s;
            // The roof falls one block per step from the ridge. With w=3, s=0 has its ridge at y
            // 3, and s=±3 meets the ground at y 0.
            int roof = w - Math.abs(s);
            for (int y = 0; y <= w; y++) {
                // Below the roof, only the back row is filled with cloth. Other rows are cleared
                // to air, which leaves the tent hollow and open in front.
                BlockState st = y == roof ? (s == 0 ? ridge : cloth)
                        : y < roof ? (t == len - 1 ? cloth : null) : null;
                if (st != null) b.set(u, y, v, st);
                else if (y <= w) b.air(u, y, v);
            }
            // Carpet skips the front row, the back row and the outer columns, where the roof
            // reaches y 0.
            if (carpet != null && Math.abs(s) < w && t > 0 && t < len - 1) b.set(u, 0, v, carpet);
        }
        Direction back = front.getOpposite();
        // The bed sits at row len-3, one column inside the +s side. That is row 3 for the leader
        // tent and row 1 for a crew tent.
        int bu = cu - ax * (len - 3) + sx * (w - 1), bv = cv - az * (len - 3) + sz * (w - 1);
        b.bed(bu, 0, bv, bed, back);
        if (leader) {
            // the leader's chest, a map table, a lectern and a hanging lantern
            int tu = cu - ax * (len - 2) - sx * (w - 1), tv = cv - az * (len - 2) - sz * (w - 1);
            b.chest(tu, 0, tv, front, "shincolle:chests/camp_leader");
            b.set(cu - ax * (len - 2), 0, cv - az * (len - 2), Blocks.CARTOGRAPHY_TABLE.defaultBlockState());
            b.set(cu - ax * 2 - sx * (w - 1), 0, cv - az * 2 - sz * (w - 1),
                    Blocks.LECTERN.defaultBlockState().setValue(LecternBlock.FACING, back));
            // The lantern hangs at y w-1, one row behind the entrance, just under the ridge.
            b.set(cu - ax, w - 1, cv - az, Build.hanging(Blocks.LANTERN));
        }
    }

    /** A four-post lookout tower with a ladder up through a plank deck. */
    private static void lookout(Build b, int cu, int cv,
                                Block log, Block fence, Block lantern) {
        // The four corner logs rise from y 0 to 4, then two fences as rails at y 5 and 6.
        for (int[] c : new int[][]{{0, 0}, {2, 0}, {0, 2}, {2, 2}}) {
            for (int y = 0; y < 5; y++) b.set(cu + c[0], y, cv + c[1], Build.axis(log, Direction.Axis.Y));
            b.set(cu + c[0], 5, cv + c[1], fence.defaultBlockState());
            b.set(cu + c[0], 6, cv + c[1], fence.defaultBlockState());
        }
        // The deck at y 4 fills the cross-shaped cells that are not corners, since the corners
        // already hold logs.
        for (int u = 0; u <= 2; u++) for (int v = 0; v <= 2; v++)
            if (u == 1 || v == 1) b.set(cu + u, 4, cv + v, Blocks.SPRUCE_PLANKS.defaultBlockState());
        // the way up cuts through the deck instead of standing on it
        b.set(cu + 1, 4, cv + 1, Blocks.AIR.defaultBlockState());
        for (int y = 0; y < 5; y++) b.ladder(cu + 1, y, cv + 1, Direction.NORTH);
        // The slab at y 7 caps the centre column, and the lantern hangs below it at y 6.
        b.set(cu + 1, 7, cv + 1, Blocks.SPRUCE_SLAB.defaultBlockState());
        b.set(cu + 1, 6, cv + 1, Build.hanging(lantern));
    }

    private static void people(Build b, SitePiece p, java.util.Random r) {
        int f = p.faction;
        // n is 3 or 4, so at most the first four of the five spots are used.
        int n = 3 + r.nextInt(2);
        int[][] spots = {{2, 1}, {-2, 2}, {2, -2}, {4, -1}, {-4, 4}};
        for (int i = 0; i < n; i++) {
            int[] s = spots[i];
            // Each soldier gets its own seed offset by 31 from the piece seed, and the first
            // soldier has rank 1.
            long seed = p.seed + i * 31L;
            int rank = i == 0 ? 1 : 0;
            PortBuilder.at(b, s[0], 0, s[1], (x, y, z) ->
                    Spawns.soldier(b.level, f, x, y, z, r.nextFloat() * 360f, seed, rank));
        }
        // The leader stands at (0,-2), between the fire and the leader tent's opening at z -4.
        PortBuilder.at(b, 0, 0, -2, (x, y, z) ->
                Spawns.leader(b.level, f, x, y, z, 0f, p.seed ^ 0x1eadL));
    }
}
