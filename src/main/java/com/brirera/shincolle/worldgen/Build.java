/*
 * Writes structure blocks into a world-generation level using template-local coordinates (u and v
 * horizontal, y up), measured from an anchor and turned by zero to three quarter turns. Positions
 * go through wx/wz, and block states are rotated to match. Almost every write goes through set,
 * which drops positions outside the piece bounding box, so a whole figure can be drawn for each
 * piece and only the part inside that piece is written. Shape helpers walk clipped world columns
 * through columns, which hands each column back as local u/v using the inverse mapping lu/lv.
 * Static state builders give states oriented in template space, and set rotates them when they are
 * placed.
 */
package com.brirera.shincolle.worldgen;

import com.brirera.shincolle.block.BlockFloodlight;
import com.brirera.shincolle.compat.LegacyLoot;
import com.brirera.shincolle.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Places blocks relative to a world origin, rotated into template space, clipped to the piece box. */
public final class Build
{
    public final WorldGenLevel level;
    public final BoundingBox box;
    public final RandomSource rand;
    public final int ox, oy, oz;   // world anchor
    public final int rot;          // 0..3 quarter turns

    /**
     * Vanilla rotation matching the quarter turns of wx/wz; set uses it for block states and dir
     * uses it for directions, so both stay aligned with the rotated positions.
     */
    private final Rotation rotation;
    /**
     * Scratch position shared by set and get to avoid allocation; a position kept after the call
     * must be copied, as set does with immutable() before marking post-processing.
     */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    public Build(WorldGenLevel level, BoundingBox box, RandomSource rand, int ox, int oy, int oz, int rot)
    {
        this.level = level;
        this.box = box;
        this.rand = rand;
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        // Masking maps any integer, including negatives, into 0..3 (for example -1 becomes 3); lu
        // and lv switch on rot without masking and rely on this.
        this.rot = rot & 3;
        this.rotation = switch (this.rot)
        {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /** World X of a template-space local offset at the given rotation. Pure. */
    public static int wx(int ox, int rot, int u, int v)
    {
        // Rotation 1 sends +u to +z and +v to -x, matching CLOCKWISE_90; for example ox=10, u=2,
        // v=3 gives x=10-3=7.
        return switch (rot & 3)
        {
            case 1 -> ox - v;
            case 2 -> ox - u;
            case 3 -> ox + v;
            default -> ox + u;
        };
    }

    /** World Z of a template-space local offset at the given rotation. Pure. */
    public static int wz(int oz, int rot, int u, int v)
    {
        // Continuing the example with oz=20, rotation 1 gives z=20+2=22, so local (2, 3) lands on
        // world column (7, 22).
        return switch (rot & 3)
        {
            case 1 -> oz + u;
            case 2 -> oz - v;
            case 3 -> oz - u;
            default -> oz + v;
        };
    }

    /** World X of a template-space local offset. */
    public int wx(int u, int v) { return wx(ox, rot, u, v); }

    /** World Z of a template-space local offset. */
    public int wz(int u, int v) { return wz(oz, rot, u, v); }

    /** Template-local U of a world column (inverse of {@link #wx}/{@link #wz} at this rotation). */
    public int lu(int x, int z)
    {
        // Inverts wx/wz at this rotation: with rot 1, ox=10, oz=20, world column (7, 22) gives
        // u=22-20=2.
        return switch (rot)
        {
            case 1 -> z - oz;
            case 2 -> ox - x;
            case 3 -> oz - z;
            default -> x - ox;
        };
    }

    /** Template-local V of a world column (inverse of {@link #wx}/{@link #wz} at this rotation). */
    public int lv(int x, int z)
    {
        // For the same column, v=10-7=3, which gives back the local offset (2, 3).
        return switch (rot)
        {
            case 1 -> ox - x;
            case 2 -> oz - z;
            case 3 -> x - ox;
            default -> z - oz;
        };
    }

    /**
     * World position of a local offset with y added to the anchor height; it is not clipped, and
     * chest and barrel use it to address the block entity after placing.
     */
    public BlockPos at(int u, int y, int v)
    {
        return new BlockPos(wx(u, v), oy + y, wz(u, v));
    }

    /**
     * Turns a template-space direction into the world direction at this rotation, so NORTH becomes
     * EAST at one clockwise turn.
     */
    public Direction dir(Direction localDir)
    {
        return rotation.rotate(localDir);
    }

    /**
     * Same bounds test that set applies, so callers can skip work such as reading the level or
     * attaching loot at positions that would not be written.
     */
    public boolean inside(int u, int y, int v)
    {
        int x = wx(u, v);
        int z = wz(u, v);
        int yy = oy + y;
        return x >= box.minX() && x <= box.maxX()
            && z >= box.minZ() && z <= box.maxZ()
            && yy >= box.minY() && yy <= box.maxY();
    }

    /** True if the local-space column footprint has any overlap with this chunk piece's box. */
    public boolean touches(int u0, int v0, int u1, int v1)
    {
        // Only two opposite corners are mapped, because rotation keeps rectangles axis-aligned and
        // their world min and max bound the footprint; height is not checked.
        int xa = wx(u0, v0), xb = wx(u1, v1);
        int za = wz(u0, v0), zb = wz(u1, v1);
        return Math.max(xa, xb) >= box.minX() && Math.min(xa, xb) <= box.maxX()
            && Math.max(za, zb) >= box.minZ() && Math.min(za, zb) <= box.maxZ();
    }

    /** Iterates the clipped world columns of a local-space rect as local-space u/v. */
    public interface ColumnFn { void column(int u, int v); }

    public void columns(int u0, int v0, int u1, int v1, ColumnFn fn)
    {
        // Normalising the corners first lets callers pass them in any order.
        int ua = Math.min(u0, u1), ub = Math.max(u0, u1);
        int va = Math.min(v0, v1), vb = Math.max(v0, v1);
        // Rotated corners are re-sorted into world order and then clipped; for example rot 1,
        // ox=10, oz=20, u 0..2, v 0..3 covers x 7..10 and z 20..22, and a rectangle missing the
        // box leaves min above max so the loops run zero times.
        int xa = Math.min(wx(ua, va), wx(ub, vb)), xb = Math.max(wx(ua, va), wx(ub, vb));
        int za = Math.min(wz(ua, va), wz(ub, vb)), zb = Math.max(wz(ua, va), wz(ub, vb));
        xa = Math.max(xa, box.minX());
        xb = Math.min(xb, box.maxX());
        za = Math.max(za, box.minZ());
        zb = Math.min(zb, box.maxZ());
        for (int x = xa; x <= xb; x++)
        {
            // Each column is handed back as local u/v, so the callback works in template space and
            // its set calls map it forward to the same world column again.
            for (int z = za; z <= zb; z++) fn.column(lu(x, z), lv(x, z));
        }
    }

    /** Blocks whose shape connects to orthogonal neighbours (fences, walls, stairs) need their post-processing
     * marked, else they keep an un-connected shape until a neighbour update. */
    private static boolean joins(BlockState s)
    {
        Block b = s.getBlock();
        return b instanceof CrossCollisionBlock || b instanceof WallBlock || b instanceof StairBlock;
    }

    public void set(int u, int y, int v, BlockState state)
    {
        // A null state places nothing.
        if (state == null) return;
        int x = wx(u, v);
        int z = wz(u, v);
        int yy = oy + y;
        // Out-of-box writes are dropped silently, so each run of the same drawing writes only into
        // its own piece box.
        if (x < box.minX() || x > box.maxX()
            || z < box.minZ() || z > box.maxZ()
            || yy < box.minY() || yy > box.maxY()) return;
        pos.set(x, yy, z);
        // States are authored in template space; rotating them keeps facings, axes and shapes
        // aligned with the rotated positions.
        BlockState st = rot == 0 ? state : state.rotate(rotation);
        // Leaves are forced persistent so placed foliage does not decay away from logs.
        if (st.getBlock() instanceof LeavesBlock && st.hasProperty(LeavesBlock.PERSISTENT))
        {
            st = st.setValue(LeavesBlock.PERSISTENT, true);
        }
        // UPDATE_CLIENTS alone sends no neighbour updates, so connecting blocks need the
        // post-processing mark on the next line.
        level.setBlock(pos, st, Block.UPDATE_CLIENTS);
        // The shared scratch position is copied because the chunk keeps the position after this
        // call returns.
        if (joins(st)) level.getChunk(pos).markPosForPostProcessing(pos.immutable());
    }

    public void set(int u, int y, int v, net.minecraft.world.level.block.Block block)
    {
        set(u, y, v, block.defaultBlockState());
    }

    public BlockState get(int u, int y, int v)
    {
        // Not clipped to the box, so this can read blocks outside the current piece.
        pos.set(wx(u, v), oy + y, wz(u, v));
        return level.getBlockState(pos);
    }

    public void air(int u, int y, int v)
    {
        set(u, y, v, Blocks.AIR.defaultBlockState());
    }

    /** Places the state only where the current block is air or replaceable. */
    public void soft(int u, int y, int v, BlockState state)
    {
        // Checked first because get is unclipped and would otherwise read outside the piece.
        if (!inside(u, y, v)) return;
        BlockState cur = get(u, y, v);
        if (cur.isAir() || cur.canBeReplaced()) set(u, y, v, state);
    }

    public void box(int u0, int y0, int v0, int u1, int y1, int v1, BlockState state)
    {
        // Heights may come in either order; columns normalises u and v.
        int ya = Math.min(y0, y1);
        int yb = Math.max(y0, y1);
        columns(u0, v0, u1, v1, (u, v) -> {
            for (int y = ya; y <= yb; y++)
            {
                set(u, y, v, state);
            }
        });
    }

    /** The four side walls of the rectangle; interior left as-is. */
    public void walls(int u0, int y0, int v0, int u1, int y1, int v1, BlockState state)
    {
        // Normalised here so the perimeter test below compares against the real edges.
        int ua = Math.min(u0, u1), ub = Math.max(u0, u1);
        int va = Math.min(v0, v1), vb = Math.max(v0, v1);
        int ya = Math.min(y0, y1), yb = Math.max(y0, y1);
        columns(ua, va, ub, vb, (u, v) -> {
            // Only columns on the edge of the unclipped rectangle pass, so a rectangle cut by the
            // box gains no false wall along the cut.
            if (u != ua && u != ub && v != va && v != vb) return;
            for (int y = ya; y <= yb; y++) set(u, y, v, state);
        });
    }

    /** Horizontal disc at a fixed elevation. */
    public void disc(int cu, int y, int cv, double r, BlockState state)
    {
        // The scan square is rounded up to whole blocks; r=2.5 scans 7 by 7, keeping (2,1) at
        // distance squared 5 but dropping (2,2) at 8 > 6.25.
        int ri = (int) Math.ceil(r);
        double r2 = r * r;
        columns(cu - ri, cv - ri, cu + ri, cv + ri, (u, v) -> {
            double du = u - cu;
            double dv = v - cv;
            if (du * du + dv * dv <= r2) set(u, y, v, state);
        });
    }

    /** Horizontal ring (annulus) at a fixed elevation. */
    public void ring(int cu, int y, int cv, double r, double thick, BlockState state)
    {
        int ri = (int) Math.ceil(r);
        // The inner radius is floored at 0; r=3, thick=1 gives ri2=4 and ro2=9, so (3,0) and (2,2)
        // are kept while (2,0) at exactly 4 is dropped.
        double ro2 = r * r, ri2 = Math.max(0, r - thick) * Math.max(0, r - thick);
        columns(cu - ri, cv - ri, cu + ri, cv + ri, (u, v) -> {
            double du = u - cu;
            double dv = v - cv;
            double d2 = du * du + dv * dv;
            if (d2 > ro2 || d2 <= ri2) return;
            set(u, y, v, state);
        });
    }

    /** Vertical cylinder from y0 (inclusive) with the given height; hollow keeps only the outer one-block wall. */
    public void cylinder(int cu, int y0, int cv, double r, int h, BlockState state, boolean hollow)
    {
        int ri = (int) Math.ceil(r);
        double r2 = r * r;
        // Hollow keeps columns whose distance squared lies above (r-1)² and within r²; r=3 keeps
        // (3,0) and (2,2) but not (2,0).
        double in2 = (r - 1) * (r - 1);
        columns(cu - ri, cv - ri, cu + ri, cv + ri, (u, v) -> {
            double du = u - cu;
            double dv = v - cv;
            double d2 = du * du + dv * dv;
            if (d2 > r2) return;
            if (hollow && d2 <= in2) return;
            // Height counts blocks from y0, so h=4 fills y0..y0+3 and h ≤ 0 places nothing.
            for (int y = y0; y < y0 + h; y++) set(u, y, v, state);
        });
    }

    /** Axis-aligned ellipsoid centred at (cu, cy, cv) with radii (ru, ry, rv).
     * {@code shellThick > 0} carves the interior so only an outer shell of about that thickness remains. */
    public void ellipsoid(double cu, double cy, double cv, double ru, double ry, double rv, BlockState state, double shellThick)
    {
        // Scan bounds are rounded outward because the centre and radii may be fractional.
        columns((int) Math.floor(cu - ru), (int) Math.floor(cv - rv), (int) Math.ceil(cu + ru), (int) Math.ceil(cv + rv), (u, v) -> {
            double a = (u - cu) / ru;
            double b = (v - cv) / rv;
            double k = 1 - a * a - b * b;
            if (k < 0) return;
            // h is the ellipsoid's half-height above and below the centre in this column.
            double h = ry * Math.sqrt(k);
            double hi = -1;
            if (shellThick > 0)
            {
                // Inner radii shrink by shellThick but never below 0.5, which avoids dividing by
                // zero; hi is the inner half-height, or -1 outside the inner ellipse so the full
                // column is kept.
                double a2 = (u - cu) / Math.max(0.5, ru - shellThick);
                double b2 = (v - cv) / Math.max(0.5, rv - shellThick);
                double k2 = 1 - a2 * a2 - b2 * b2;
                hi = k2 > 0 ? Math.max(0.5, ry - shellThick) * Math.sqrt(k2) : -1;
            }
            for (int y = (int) Math.floor(cy - h); y <= (int) Math.ceil(cy + h); y++)
            {
                double dy = y - cy;
                // The 0.01 tolerance keeps blocks on the surface despite rounding; with all radii
                // 3, shell 1, centre column at 0: h=3, hi=2, so y=±2 and ±3 are placed and -1..1
                // are skipped.
                if (Math.abs(dy) > h + 0.01) continue;
                if (hi > 0 && Math.abs(dy) < hi) continue;
                set(u, y, v, state);
            }
        });
    }

    /** Upper half-ellipsoid whose base rests at {@code cy}; the bowl is carved so only an outer shell of about
     * {@code shellThick} remains. */
    public void dome(double cu, double cy, double cv, double ru, double ry, double rv, BlockState state, double shellThick)
    {
        columns((int) Math.floor(cu - ru), (int) Math.floor(cv - rv), (int) Math.ceil(cu + ru), (int) Math.ceil(cv + rv), (u, v) -> {
            double a = (u - cu) / ru;
            double b = (v - cv) / rv;
            double k = 1 - a * a - b * b;
            if (k < 0) return;
            double h = ry * Math.sqrt(k);
            double a2 = (u - cu) / Math.max(0.5, ru - shellThick);
            double b2 = (v - cv) / Math.max(0.5, rv - shellThick);
            double k2 = 1 - a2 * a2 - b2 * b2;
            double hi = k2 > 0 ? Math.max(0.5, ry - shellThick) * Math.sqrt(k2) : -1;
            for (int y = (int) Math.floor(cy); y <= (int) Math.ceil(cy + h); y++)
            {
                double dy = y - cy;
                // Blocks from the base up are kept only between the inner height hi and the outer
                // height h; columns outside the inner ellipse have hi=-1 and fill from the base,
                // forming the rim. With radii 4 and shell 1, the centre column keeps cy+3 and
                // cy+4.
                if (dy > h + 0.01 || dy < hi) continue;
                set(u, y, v, state);
            }
        });
    }

    /** Solid stroke between two local-space points (continuous endpoints), radius {@code thick}. */
    public void line(double u0, double y0, double v0, double u1, double y1, double v1, BlockState state, double thick)
    {
        double len = Math.sqrt((u1 - u0) * (u1 - u0) + (y1 - y0) * (y1 - y0) + (v1 - v0) * (v1 - v0));
        // Two samples per block of length keep consecutive samples under a block apart so the
        // stroke has no gaps; len 5 gives n=10 and 11 samples, and a zero-length line samples its
        // start twice.
        int n = Math.max(1, (int) Math.ceil(len * 2));
        // t bounds a cube of offsets, and each offset is kept only within the sphere of radius
        // thick; thick below 1 places one block per sample.
        int t = (int) Math.floor(thick);
        for (int i = 0; i <= n; i++)
        {
            double k = (double) i / n;
            double u = u0 + (u1 - u0) * k;
            double y = y0 + (y1 - y0) * k;
            double v = v0 + (v1 - v0) * k;
            if (t <= 0) set((int) Math.floor(u), (int) Math.floor(y), (int) Math.floor(v), state);
            else for (int a = -t; a <= t; a++) for (int b = -t; b <= t; b++) for (int c = -t; c <= t; c++)
            {
                if (a * a + b * b + c * c <= thick * thick) set((int) Math.floor(u) + a, (int) Math.floor(y) + b, (int) Math.floor(v) + c, state);
            }
        }
    }

    /** Extends {@code state} downward from {@code yTop} until it meets solid ground (or {@code maxDepth}). */
    public void foundation(int u, int v, int yTop, BlockState state, int maxDepth)
    {
        // Only the top position is tested; set drops lower positions that fall outside the box.
        if (!inside(u, yTop, v)) return;
        // At most maxDepth blocks are written, from yTop down to yTop-maxDepth+1; maxDepth ≤ 0
        // writes nothing.
        for (int y = yTop; y > yTop - maxDepth; y--)
        {
            BlockState cur = get(u, y, v);
            // Air, blocks holding any fluid and replaceable blocks are filled over; the first
            // other block ends the descent, and because get is unclipped that block may lie
            // outside the piece.
            if (!cur.isAir() && cur.getFluidState().isEmpty() && !cur.canBeReplaced()) break;
            set(u, y, v, state);
        }
    }

    public void clear(int u, int v, int y0, int height)
    {
        // Writes height blocks of air from y0 upward, each clipped by set.
        for (int y = y0; y < y0 + height; y++) air(u, y, v);
    }

    // ---- block-state helpers (oriented in template space; rotation auto-applies) ----

    public static BlockState stairs(net.minecraft.world.level.block.Block block, Direction facing, boolean upper)
    {
        // Facing and half are given in template space; set rotates them when placing.
        return block.defaultBlockState()
            .setValue(StairBlock.FACING, facing)
            .setValue(StairBlock.HALF, upper ? Half.TOP : Half.BOTTOM);
    }

    public static BlockState slab(net.minecraft.world.level.block.Block block, boolean top)
    {
        return block.defaultBlockState().setValue(SlabBlock.TYPE, top ? SlabType.TOP : SlabType.BOTTOM);
    }

    public static BlockState axis(net.minecraft.world.level.block.Block block, Direction.Axis axis)
    {
        BlockState s = block.defaultBlockState();
        // Blocks without an AXIS property come back in their default state.
        return s.hasProperty(BlockStateProperties.AXIS) ? s.setValue(BlockStateProperties.AXIS, axis) : s;
    }

    public static BlockState facing(net.minecraft.world.level.block.Block block, Direction facing)
    {
        BlockState s = block.defaultBlockState();
        // HORIZONTAL_FACING is preferred for horizontal directions; a vertical direction on a
        // block that has only HORIZONTAL_FACING falls through to the default state.
        if (s.hasProperty(BlockStateProperties.HORIZONTAL_FACING) && facing.getAxis().isHorizontal())
        {
            return s.setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
        }
        if (s.hasProperty(BlockStateProperties.FACING))
        {
            return s.setValue(BlockStateProperties.FACING, facing);
        }
        return s;
    }

    public static BlockState floodlight(boolean hanging)
    {
        // HANGING false gives the upright variant that floodPole stands on its post.
        return ModBlocks.BlockFloodlight.defaultBlockState().setValue(BlockFloodlight.HANGING, hanging);
    }

    /** Floodlight set atop a post of {@code postBlock} at (u,v), starting at local y 0. */
    public void floodPole(int u, int v, BlockState foot, BlockState postBlock, int height)
    {
        set(u, 0, v, foot);
        // Foot at y 0, posts at 1..height-1, light at height; height 4 puts three post blocks
        // under a light at y 4, and height 1 sets the light directly on the foot.
        for (int y = 1; y < height; y++) set(u, y, v, postBlock);
        set(u, height, v, floodlight(false));
    }

    public static BlockState hanging(net.minecraft.world.level.block.Block lantern)
    {
        // The lantern variant that hangs beneath the block above it.
        return lantern.defaultBlockState().setValue(LanternBlock.HANGING, true);
    }

    public void ladder(int u, int y, int v, Direction facing)
    {
        set(u, y, v, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, facing));
    }

    public void door(int u, int y, int v, net.minecraft.world.level.block.Block door, Direction facing)
    {
        // Both halves share the facing and a left hinge; set clips each half on its own.
        BlockState d = door.defaultBlockState()
            .setValue(DoorBlock.FACING, facing)
            .setValue(DoorBlock.HINGE, DoorHingeSide.LEFT);
        set(u, y, v, d.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        set(u, y + 1, v, d.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
    }

    public void bed(int u, int y, int v, net.minecraft.world.level.block.Block bed, Direction head)
    {
        // head is a template direction whose step is added to u and v, which line up with east and
        // south at rotation 0, so the head lands beside the foot in template space.
        BlockState b = bed.defaultBlockState().setValue(BedBlock.FACING, head);
        set(u, y, v, b.setValue(BedBlock.PART, BedPart.FOOT));
        set(u + head.getStepX(), y, v + head.getStepZ(), b.setValue(BedBlock.PART, BedPart.HEAD));
    }

    public void chest(int u, int y, int v, Direction facing, String loot)
    {
        // Checked first so a loot table is attached only where the chest is actually placed in
        // this piece.
        if (!inside(u, y, v)) return;
        set(u, y, v, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing));
        if (loot != null)
        {
            // The loot table goes onto the block entity at the world position from at, with rand
            // supplying the seed.
            RandomizableContainer.setBlockEntityLootTable(level, rand, at(u, y, v), LegacyLoot.key(loot));
        }
    }

    public void barrel(int u, int y, int v, String loot)
    {
        if (!inside(u, y, v)) return;
        set(u, y, v, Blocks.BARREL.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP));
        if (loot != null)
        {
            // Same loot attachment as chest, reached only after the in-box check above.
            RandomizableContainer.setBlockEntityLootTable(level, rand, at(u, y, v), LegacyLoot.key(loot));
        }
    }
}
