package com.brirera.shincolle.worldgen.road;

import com.brirera.shincolle.utility.LogHelper;
import com.brirera.shincolle.worldgen.FeatureCtx;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Lays the road and bridge columns of the {@link RoadNetwork} for each overworld chunk,
 * then adds banks, lamps and roadside props.
 *
 * <ul>
 *   <li>Materials depend on the {@link RoadColumns#style} of the column and on the biome
 *       (sandy, savanna, cold).</li>
 *   <li>Roads sit on the rounded walkable height ({@code round(walk)}); where a neighbour
 *       is one block higher a stair is placed.</li>
 *   <li>Bridge columns get a deck, rails at the edge, lamps and pillars.</li>
 *   <li>{@link #beside} derives a side point and normal from the local segment direction
 *       for lamp and prop placement.</li>
 * </ul>
 */
public class RoadFeature extends Feature {

    public static final MapCodec<RoadFeature> CODEC = MapCodec.unit(RoadFeature::new);

    // --- deterministic noise: 32-bit mix -> value noise (no Java Random) ----------

    /** 31-bit positive hash; deterministic across runs and platforms. */
    private static int hash(int x, int z, int salt) {
        // Integer products wrap on overflow, so the mix is fixed for any input, negative
        // coordinates included. Clearing the sign bit keeps every later "% n" result in 0..n-1.
        int h = x * 734287 + z * 912931 + salt * 438289;
        h ^= h >>> 13;
        h *= 1540483477;
        h ^= h >>> 15;
        return h & 0x7fffffff;
    }

    /** Hash -> [0,1]. */
    private static double h01(int x, int z, int salt) {
        // Only the low 16 bits are used. Both ends are reachable, so the result lies in [0,1]
        // inclusive.
        return (hash(x, z, salt) & 0xFFFF) / 65535.0;
    }

    /** Smooth 2D value noise (~1 cell per unit) -> [0,1]; used to place material/prop patches. */
    private static double patch(double x, double z, int salt) {
        // Math.floor rather than a cast, so negative coordinates land in the cell below. For
        // example, x = -0.5 gives xi = -1 and fx = 0.5.
        int xi = (int) Math.floor(x);
        int zi = (int) Math.floor(z);
        double fx = x - xi;
        double fz = z - zi;
        // Smoothstep fade 3t^2 - 2t^3 removes creases at cell borders. For example, t = 0.25
        // becomes 0.15625.
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double a = h01(xi, zi, salt);
        double b = h01(xi + 1, zi, salt);
        double c = h01(xi, zi + 1, salt);
        double d = h01(xi + 1, zi + 1, salt);
        // Bilinear blend of the four corner hashes: first along x on both rows, then along z
        // between them.
        return (a + (b - a) * fx) + ((c + (d - c) * fx) - (a + (b - a) * fx)) * fz;
    }

    /** Whether {@code pos} is within {@code margin} blocks of a computed road (cheap, per-column). */
    public static boolean nearRoad(WorldGenLevel level, BlockPos pos, double margin) {
        if (level.getLevel().dimension() != Level.OVERWORLD) return false;
        // The shift and the mask both floor, so negatives work. For example, x = -1 gives chunk -1
        // and local 15.
        RoadColumns rc = RoadNetwork.of(level.getLevel()).columns(pos.getX() >> 4, pos.getZ() >> 4);
        if (rc == null || rc.empty()) return false;
        int lx = pos.getX() & 0xF, lz = pos.getZ() & 0xF;
        // Compares distance from the centreline with half the road width plus the caller's margin.
        return rc.offset(lx, lz) <= rc.halfWidth(lx, lz) + margin;
    }

    // --- materials ----------------------------------------------------------------

    private record Mat(BlockState tread, BlockState tread2, BlockState speck, BlockState[] stones,
                       Block steps, BlockState rim, BlockState pave, BlockState pave2,
                       BlockState curb, BlockState line,
                       BlockState deck, Block deckSteps,
                       BlockState rail, BlockState pillar, BlockState retain, BlockState retain2,
                       BlockState lamp, BlockState post, BlockState base, boolean chain) { }

    private static BlockState state(Block block) {
        return block.defaultBlockState();
    }

    private static Mat material(int style, Holder<Biome> biome, boolean cold) {
        // The sandy check runs only for styles other than 1 and 2, and it takes precedence over
        // the cold and savanna woods.
        boolean sandy = biome.is(BiomeTags.IS_BADLANDS) || biome.is(BiomeTags.IS_BEACH) || biome.is(Biomes.DESERT);
        boolean savanna = biome.is(BiomeTags.IS_SAVANNA);
        // Styles 1 and 2 ignore the biome and the cold flag entirely. Only style 1 has a second
        // tread and a chain.
        if (style == 1) {   // blackstone and nether materials, soul lanterns on chains
            return new Mat(
                    state(Blocks.COARSE_DIRT), state(Blocks.SOUL_SOIL), state(Blocks.MUD),
                    new BlockState[]{state(Blocks.BLACKSTONE), state(Blocks.POLISHED_BLACKSTONE_BRICKS), state(Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS), state(Blocks.BLACKSTONE)},
                    Blocks.DARK_OAK_STAIRS,
                    state(Blocks.CRIMSON_NYLIUM), state(Blocks.POLISHED_BLACKSTONE_BRICKS),
                    state(Blocks.POLISHED_BLACKSTONE), state(Blocks.POLISHED_BASALT), state(Blocks.RED_NETHER_BRICKS),
                    state(Blocks.CRIMSON_PLANKS), Blocks.CRIMSON_STAIRS, state(Blocks.POLISHED_BLACKSTONE_BRICK_WALL),
                    state(Blocks.BLACKSTONE), state(Blocks.POLISHED_BLACKSTONE_BRICKS),
                    state(Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS),
                    state(Blocks.SOUL_LANTERN), state(Blocks.POLISHED_BLACKSTONE_BRICK_WALL), state(Blocks.BLACKSTONE),
                    true);
        }
        if (style == 2) {   // stone bricks and andesite with a white concrete line
            return new Mat(
                    state(Blocks.DIRT_PATH), null, state(Blocks.GRAVEL),
                    new BlockState[]{state(Blocks.STONE_BRICKS), state(Blocks.POLISHED_ANDESITE), state(Blocks.MOSSY_STONE_BRICKS)},
                    Blocks.STONE_BRICK_STAIRS,
                    state(Blocks.GRAVEL), state(Blocks.POLISHED_ANDESITE), state(Blocks.STONE_BRICKS),
                    state(Blocks.SMOOTH_STONE), state(Blocks.CONCRETE.white()),
                    state(Blocks.SPRUCE_PLANKS), Blocks.SPRUCE_STAIRS, state(Blocks.SPRUCE_FENCE),
                    state(Blocks.STONE_BRICKS), state(Blocks.STONE_BRICKS), state(Blocks.MOSSY_STONE_BRICKS),
                    state(Blocks.LANTERN), state(Blocks.SPRUCE_FENCE), state(Blocks.STONE_BRICKS), false);
        }
        if (sandy) {
            return new Mat(
                    state(Blocks.SMOOTH_SANDSTONE), null, state(Blocks.SANDSTONE),
                    new BlockState[]{state(Blocks.CUT_SANDSTONE), state(Blocks.SANDSTONE)},
                    Blocks.SANDSTONE_STAIRS,
                    state(Blocks.SAND), state(Blocks.CUT_SANDSTONE), state(Blocks.SMOOTH_SANDSTONE),
                    state(Blocks.SANDSTONE), state(Blocks.TERRACOTTA), state(Blocks.JUNGLE_PLANKS),
                    Blocks.JUNGLE_STAIRS, state(Blocks.JUNGLE_FENCE), state(Blocks.CUT_SANDSTONE),
                    state(Blocks.CUT_SANDSTONE), state(Blocks.SANDSTONE), state(Blocks.LANTERN),
                    state(Blocks.JUNGLE_FENCE), state(Blocks.CUT_SANDSTONE), false);
        }
        // Cold wins over savanna. Lamps pass cold as false, so they never get the spruce variant
        // here.
        Block wood = cold ? Blocks.SPRUCE_PLANKS : savanna ? Blocks.ACACIA_PLANKS : Blocks.OAK_PLANKS;
        Block woodStairs = cold ? Blocks.SPRUCE_STAIRS : savanna ? Blocks.ACACIA_STAIRS : Blocks.OAK_STAIRS;
        Block fence = cold ? Blocks.SPRUCE_FENCE : savanna ? Blocks.ACACIA_FENCE : Blocks.OAK_FENCE;
        return new Mat(
                state(Blocks.DIRT_PATH), null, state(Blocks.COARSE_DIRT),
                new BlockState[]{state(Blocks.COBBLESTONE), state(Blocks.MOSSY_COBBLESTONE), state(Blocks.COBBLESTONE)},
                Blocks.COBBLESTONE_STAIRS,
                state(Blocks.COARSE_DIRT), state(Blocks.STONE_BRICKS), state(Blocks.COBBLESTONE),
                state(Blocks.ANDESITE), state(Blocks.MOSSY_STONE_BRICKS),
                state(wood), woodStairs, state(fence), state(Blocks.COBBLESTONE),
                state(Blocks.MOSSY_STONE_BRICKS), state(Blocks.COBBLESTONE), state(Blocks.LANTERN),
                state(fence), state(Blocks.COBBLESTONE), false);
    }

    /**
     * Match a stair flavour to the top material of its column. Cobblestone stairs
     * occasionally use their mossy variant.
     */
    private static Block stairsFor(BlockState top, Mat m, int x, int z) {
        Block b = top.getBlock();
        // The low two bits are zero for about 1 in 4 columns, which then get mossy stairs.
        if (b == Blocks.COBBLESTONE) return (hash(x, z, 31) & 0x3) == 0 ? Blocks.MOSSY_COBBLESTONE_STAIRS : Blocks.COBBLESTONE_STAIRS;
        if (b == Blocks.MOSSY_COBBLESTONE) return Blocks.MOSSY_COBBLESTONE_STAIRS;
        if (b == Blocks.STONE_BRICKS) return Blocks.STONE_BRICK_STAIRS;
        if (b == Blocks.MOSSY_STONE_BRICKS) return Blocks.MOSSY_STONE_BRICK_STAIRS;
        if (b == Blocks.POLISHED_ANDESITE) return Blocks.POLISHED_ANDESITE_STAIRS;
        if (b == Blocks.ANDESITE || b == Blocks.SMOOTH_STONE) return Blocks.ANDESITE_STAIRS;
        if (b == Blocks.BLACKSTONE || b == Blocks.POLISHED_BASALT) return Blocks.BLACKSTONE_STAIRS;
        if (b == Blocks.POLISHED_BLACKSTONE_BRICKS || b == Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS) return Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS;
        if (b == Blocks.POLISHED_BLACKSTONE) return Blocks.POLISHED_BLACKSTONE_STAIRS;
        if (b == Blocks.SMOOTH_SANDSTONE) return Blocks.SMOOTH_SANDSTONE_STAIRS;
        if (b == Blocks.CUT_SANDSTONE || b == Blocks.SANDSTONE) return Blocks.SANDSTONE_STAIRS;
        // Plank tops are bridge decks, so they take the material's deck stairs. Anything unlisted
        // falls back to the road stairs.
        if (b == Blocks.OAK_PLANKS || b == Blocks.SPRUCE_PLANKS || b == Blocks.ACACIA_PLANKS
                || b == Blocks.JUNGLE_PLANKS || b == Blocks.CRIMSON_PLANKS) return m.deckSteps;
        return m.steps;
    }

    // neighbour offsets in N, E, S, W order, matching SIDE_DIR
    private static final int[][] SIDES = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    private static final Direction[] SIDE_DIR = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /** The surface block Y for a column rounds the fractional walkable height. */
    private static int height(float walk) {
        // Halves round up: a walk of 64.5 gives 65. The road top block is h - 1, and h is the
        // walking level.
        return Math.round(walk);
    }

    /** Direction of the first neighbour whose walkable height is exactly one block higher, or null. */
    private static Direction up(RoadColumns rc, int lx, int lz, int h) {
        for (int k = 0; k < 4; k++) {
            // A NaN walk means no height is known for that neighbour, so it can never produce a
            // step.
            float wn = rc.walkAround(lx + SIDES[k][0], lz + SIDES[k][1]);
            // The check runs in N, E, S, W order, so the first qualifying side wins when several
            // are higher.
            if (!Float.isNaN(wn) && height(wn) == h + 1) return SIDE_DIR[k];
        }
        return null;
    }

    @Override
    public MapCodec<RoadFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator chunkGenerator, RandomSource random, BlockPos origin) {
        return place(new FeatureCtx(level, chunkGenerator, random, origin));
    }

    public boolean place(FeatureCtx ctx) {
        // A failure while placing is logged, and the chunk is left without road instead of
        // aborting generation.
        try {
            return placeSafe(ctx);
        } catch (Throwable e) {
            LogHelper.info("WARN: " + getClass().getSimpleName() + " skipped a chunk: " + e);
            return false;
        }
    }

    private boolean placeSafe(FeatureCtx ctx) {
        WorldGenLevel level = ctx.level();
        // Roads exist only in the overworld; every other dimension places nothing.
        if (level.getLevel().dimension() != Level.OVERWORLD) return false;

        ChunkPos cp = ChunkPos.containing(ctx.origin());
        RoadColumns rc = RoadNetwork.of(level.getLevel()).columns(cp.x(), cp.z());
        if (rc == null || rc.empty()) return false;

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                if (!rc.road(lx, lz)) continue;
                int x = rc.x0 + lx, z = rc.z0 + lz;
                int h = height(rc.walk(lx, lz));

                // Biome and snow temperature are sampled at the road's top block, not at the
                // walking level.
                pos.set(x, h - 1, z);
                Holder<Biome> biome = level.getBiome(pos);
                Mat m = material(rc.style(lx, lz), biome, biome.value().coldEnoughToSnow(pos, level.getSeaLevel()));

                if (rc.bridge(lx, lz)) bridge(level, pos, rc, lx, lz, x, z, h, m);
                else surface(level, pos, rc, lx, lz, x, z, h, m);
            }
        }

        sides(level, rc);
        return true;
    }

    /**
     * Lay an on-grade road column: materials by transverse position (centre line,
     * curbs, edges), fill below, clear headroom above, and a stair where the grade
     * steps up a block.
     */
    private void surface(WorldGenLevel level, BlockPos.MutableBlockPos pos, RoadColumns rc,
                         int lx, int lz, int x, int z, int h, Mat m) {
        boolean hwy = rc.kind(lx, lz) == 1;
        float off = rc.offset(lx, lz), hw = rc.halfWidth(lx, lz);
        int along = rc.along(lx, lz);
        int top = h - 1;

        // Only materials with a second tread use it, in patches about 4 blocks across.
        BlockState tread = (m.tread2 != null && patch(x / 4.0, z / 4.0, 19) > 0.56) ? m.tread2 : m.tread;
        BlockState block;
        if (hwy) {
            // The outer block of a highway is curb. The centre line is a dash on 2 of every 4
            // blocks along the road and is absent on style 0.
            if (off > hw - 1.0) block = m.curb;
            else if (off < 0.55 && along % 4 < 2 && rc.style(lx, lz) != 0) block = m.line;
            else block = (patch(x / 3.0, z / 3.0, 5) > 0.7) ? m.pave2 : m.pave;
        } else if (off > hw - 0.9) {
            // Edge mix out of 20: 14 tread, 3 holes (null), 2 rim, 1 speck.
            int k = hash(x, z, 23) % 20;
            block = k < 14 ? tread : k < 17 ? null : k < 19 ? m.rim : m.speck;   // edge: tread/holes/rim
        } else {
            // Interior: stones in patches above 0.73; otherwise about 1 in 11 columns is speck.
            double p = patch(x / 2.6, z / 2.6, 11);
            if (p > 0.73) block = m.stones[hash(x, z, 13) % m.stones.length];
            else block = (hash(x, z, 17) % 11 == 0) ? m.speck : tread;
        }

        Direction up = up(rc, lx, lz, h);          // facing of the step rising one block higher
        // The stair flavour is chosen from the intended surface, or from the tread for a hole,
        // before the dirt substitution below.
        Block steps = up == null ? null : stairsFor(block == null ? tread : block, m, x, z);
        // under a stair, holes and path/grass tops become plain dirt
        if (up != null && (block == null || block.is(Blocks.DIRT_PATH) || block.is(Blocks.GRASS_BLOCK))) {
            block = Blocks.DIRT.defaultBlockState();
        }

        // fill up to three blocks of air, fluid or replaceable blocks below the surface
        for (int y = top - 1; y >= top - 3; y--) {
            pos.set(x, y, z);
            BlockState s = level.getBlockState(pos);
            // Flag 2 sends the change to clients without neighbour updates. Existing solid blocks
            // are kept, so this only patches gaps.
            if (s.isAir() || !s.getFluidState().isEmpty() || s.canBeReplaced()) level.setBlock(pos, m.pillar, 2);
        }
        // surface block; a hole becomes grass only where nothing solid is there
        pos.set(x, top, z);
        BlockState under = level.getBlockState(pos);
        if (block != null) {
            level.setBlock(pos, block, 2);
        } else if (under.isAir() || !under.getFluidState().isEmpty() || under.canBeReplaced()) {
            level.setBlock(pos, Blocks.GRASS_BLOCK.defaultBlockState(), 2);
        }

        // lay the stair where the grade climbs here, then clear five blocks of headroom above
        int clearFrom = h;
        if (steps != null) {
            pos.set(x, h, z);
            // FACING points at the higher neighbour, so the stair rises toward it.
            level.setBlock(pos, steps.defaultBlockState()
                    .setValue(StairBlock.FACING, up).setValue(StairBlock.HALF, Half.BOTTOM), 2);
            // Marked so the stair's shape is recomputed against its neighbours after generation.
            level.getChunk(pos).markPosForPostProcessing(pos.immutable());
            clearFrom = h + 1;
        }
        // With a stair present, clearing starts one block higher so the stair itself survives.
        for (int y = clearFrom; y < clearFrom + 5; y++) {
            pos.set(x, y, z);
            if (!level.getBlockState(pos).isAir()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        }

        // Banks run only near the edge: within 1.1 of the rim on highways and 1.4 on other roads.
        if (off > hw - (hwy ? 1.1 : 1.4)) banks(level, pos, rc, lx, lz, top, up != null, m, hwy);
    }

    /**
     * Retaining walls (1-3 blocks) where the neighbouring ground rises two or more blocks
     * above the road, sometimes topped with moss; a post or wall on the edge where the
     * ground drops two or more blocks.
     */
    private void banks(WorldGenLevel level, BlockPos.MutableBlockPos pos, RoadColumns rc,
                       int lx, int lz, int top, boolean step, Mat m, boolean hwy) {
        int x = rc.x0 + lx, z = rc.z0 + lz;
        boolean rail = false;
        for (int[] d : SIDES) {
            int ax = lx + d[0], az = lz + d[1];
            // Only non-road neighbours inside this chunk are checked. Banks never reach across a
            // chunk border.
            if (ax < 0 || az < 0 || ax > 15 || az > 15 || rc.road(ax, az)) continue;
            int gx = rc.x0 + ax, gz = rc.z0 + az;
            int ground = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, gx, gz);
            // Rise is measured from the walking level h = top + 1. For example, top = 63 and
            // ground = 67 give rise 3, a wall at Y 64..66 and possible moss at 67.
            int rise = ground - (top + 1);
            if (rise >= 2) {
                // Walls are capped at 3 blocks even when the slope rises further.
                int hh = Math.min(3, rise);
                for (int y = top + 1; y < top + 1 + hh; y++) {
                    pos.set(gx, y, gz);
                    // The salt includes y, so each wall layer picks its own block; about 1 in 3
                    // layers use the second retaining block.
                    level.setBlock(pos, hash(gx, gz + y * 7, 41) % 3 == 0 ? m.retain2 : m.retain, 2);
                }
                pos.set(gx, top + 1 + hh, gz);                        // moss carpet on top of the wall
                if (level.getBlockState(pos).isAir() && hash(gx, gz, 43) % 5 == 0)
                    level.setBlock(pos, Blocks.MOSS_CARPET.defaultBlockState(), 2);
            } else if (rise <= -2) {
                rail = true;                                          // a drop beside the road
            }
        }
        // Stair columns never get a post, since the post would sit where the stair is.
        if (!rail || step) return;
        // andesite walls on highways; posts on most columns of ordinary roads
        if (hwy || hash(x, z, 47) % 9 != 0) {
            pos.set(x, top + 1, z);
            if (level.getBlockState(pos).isAir()) {
                level.setBlock(pos, hwy ? Blocks.ANDESITE_WALL.defaultBlockState() : m.post, 2);
                level.getChunk(pos).markPosForPostProcessing(pos.immutable());
            }
        }
    }

    /**
     * Bridge column: deck block (pillar material at the edge), an optional stair and
     * cleared headroom; edge columns get a rail, a lamp every 8 blocks along the road and
     * a pillar down to solid ground every 4.
     */
    private void bridge(WorldGenLevel level, BlockPos.MutableBlockPos pos, RoadColumns rc,
                        int lx, int lz, int x, int z, int h, Mat m) {
        float off = rc.offset(lx, lz), hw = rc.halfWidth(lx, lz);
        int along = rc.along(lx, lz);
        // The edge threshold is a full block inside the half width, the same as the highway curb.
        boolean edge = off > hw - 1.0;
        int top = h - 1;

        // deck block
        pos.set(x, top, z);
        level.setBlock(pos, edge ? m.pillar : m.deck, 2);

        // steps if the grade climbs here, then carve clearance
        int y = h;
        Direction up = up(rc, lx, lz, h);
        // Edge columns take no stair, because the rail goes at h.
        if (up != null && !edge) {
            pos.set(x, y, z);
            level.setBlock(pos, m.deckSteps.defaultBlockState().setValue(StairBlock.FACING, up), 2);
            level.getChunk(pos).markPosForPostProcessing(pos.immutable());
            y++;
        }
        // Four blocks of clearance, one fewer than on ground roads.
        for (int k = y; k < y + 4; k++) {
            pos.set(x, k, z);
            if (!level.getBlockState(pos).isAir()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        }
        if (!edge) return;

        pos.set(x, h, z);
        // The rail replaces the air just cleared at h.
        level.setBlock(pos, m.rail, 2);
        level.getChunk(pos).markPosForPostProcessing(pos.immutable());

        // Every lamp column is also a multiple of 4, so it also gets a pillar.
        if (along % 8 == 0) {
            pos.set(x, h + 1, z);
            // Lamp materials are lanterns that stand on the rail; hanging is forced off.
            level.setBlock(pos, m.lamp.hasProperty(LanternBlock.HANGING)
                    ? m.lamp.setValue(LanternBlock.HANGING, false) : m.lamp, 2);
        }

        // every 4th edge column: pillar down to the first solid block
        if (along % 4 == 0) {
            // The pillar stops at the first solid, dry, non-replaceable block, or just above the
            // world's minimum Y + 2.
            for (int k = top - 1; k > level.getMinY() + 2; k--) {
                pos.set(x, k, z);
                BlockState s = level.getBlockState(pos);
                if (!s.isAir() && s.getFluidState().isEmpty() && !s.canBeReplaced()) break;
                level.setBlock(pos, m.pillar, 2);
            }
        }
    }

    private void sides(WorldGenLevel level, RoadColumns rc) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (RoadNetwork.Road road : rc.roads) {
            // lamp spacing: 12 on highways, 22 on style-0 roads, 17 otherwise; sides alternate
            boolean hwy = road.kind() == 1;
            int every = hwy ? 12 : road.style() == 0 ? 22 : 17;
            // i + 1 < size keeps a following point for the segment direction in beside. For
            // example, every = 12 tries i = 6, 18, 30 on sides +1, -1, +1.
            for (int i = every / 2; i + 1 < road.size(); i += every) {
                // Jitter of 0..2 points, clamped to size - 2 so i + 1 still exists.
                int j = Math.min(road.size() - 2, i + hash((int) road.xs()[0], i, 3) % 3);
                if (!road.bridge()[j]) lamp(level, rc, road, j, i / every % 2 == 0 ? 1 : -1, pos);
            }
            // Props start at point 9 and advance by 7..15 points.
            for (int i = 9; i + 1 < road.size(); i += 7 + hash(i, (int) road.zs()[0], 5) % 9) {
                int hh = hash((int) road.xs()[i], (int) road.zs()[i], 7);
                // about a third of the candidate spots get a prop, never on bridges
                if (hh % 3 != 0 || road.bridge()[i]) continue;
                // The hash's parity picks the side, so in style 2 cornflowers always land on the
                // +1 side and daisies on the -1 side.
                prop(level, rc, road, i, hh % 2 == 0 ? 1 : -1, hh, pos);
            }
        }
    }

    /**
     * Point {@code dist} blocks from the local centerline on this side, or null when it lies
     * outside this chunk or on the road. Also returns the axis-aligned step [sx, sz] of the
     * normal pointing back toward the road.
     */
    private static int[] beside(RoadColumns rc, RoadNetwork.Road road, int i, int side, double dist) {
        double dx = road.xs()[i + 1] - road.xs()[i], dz = road.zs()[i + 1] - road.zs()[i];
        // The floor on length avoids division by zero when two points coincide. The normal is then
        // zero and no arm is built.
        double len = Math.max(1e-6, Math.hypot(dx, dz));
        // The offset runs along the left-hand perpendicular (-dz, dx), scaled by side. For
        // example, heading +x with side 1 puts the point dist blocks toward +z.
        int x = (int) Math.floor(road.xs()[i] - dz / len * dist * side);
        int z = (int) Math.floor(road.zs()[i] + dx / len * dist * side);
        // Only points in the chunk being generated are used, so each chunk places its own lamps
        // and props.
        if (x < rc.x0 || x > rc.x0 + 15 || z < rc.z0 || z > rc.z0 + 15 || rc.road(x - rc.x0, z - rc.z0)) return null;
        double tx = dz / len * side, tz = -dx / len * side;         // unit normal pointing back toward the road
        // The normal is snapped to its dominant axis, and ties go to z. In the +x example the step
        // is (0, -1), back toward the road.
        int sx = Math.abs(tx) > Math.abs(tz) ? (int) Math.signum(tx) : 0;
        int sz = Math.abs(tx) > Math.abs(tz) ? 0 : (int) Math.signum(tz);
        return new int[]{x, z, sx, sz};
    }

    /** Ground Y for a roadside probe, rejecting fluid, air and leaves below; MIN_VALUE to skip. */
    private static int ground(WorldGenLevel level, int x, int z, BlockPos.MutableBlockPos pos) {
        // This height is the first Y above the top block, so the probe reads the block beneath it.
        int g = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
        pos.set(x, g - 1, z);
        BlockState below = level.getBlockState(pos);
        if (!below.getFluidState().isEmpty() || below.isAir() || below.is(BlockTags.LEAVES)) return Integer.MIN_VALUE;
        return g;
    }

    /** Set a block; fences, walls and stairs are marked for post-processing so they connect. */
    private static void put(WorldGenLevel level, BlockPos.MutableBlockPos pos,
                            int x, int y, int z, BlockState s) {
        pos.set(x, y, z);
        level.setBlock(pos, s, 2);
        // CrossCollisionBlock covers fences, panes and bars. All of these, plus walls and stairs,
        // need their shapes recomputed against neighbours.
        if (s.getBlock() instanceof CrossCollisionBlock || s.getBlock() instanceof WallBlock
                || s.getBlock() instanceof StairBlock)
            level.getChunk(pos).markPosForPostProcessing(pos.immutable());
    }

    /**
     * Roadside lamp: a base block and a post (5 high on highways, 4 otherwise). Where the
     * normal toward the road stays inside the chunk, an arm reaches over and the lamp
     * hangs from it (on a chain for materials that use one); otherwise the lamp sits on
     * top of the post.
     */
    private void lamp(WorldGenLevel level, RoadColumns rc, RoadNetwork.Road road, int i, int side,
                      BlockPos.MutableBlockPos pos) {
        // Lamps sit 1.3 blocks beyond the half width; props sit farther out at 2.2.
        int[] c = beside(rc, road, i, side, road.halfWidth() + 1.3);
        if (c == null) return;
        int g = ground(level, c[0], c[1], pos);
        if (g == Integer.MIN_VALUE) return;

        pos.set(c[0], g - 1, c[1]);
        Mat m = material(road.style(), level.getBiome(pos), false);

        boolean hwy = road.kind() == 1;
        int h = hwy ? 5 : 4;
        int ax = c[0] + c[2], az = c[1] + c[3];
        // The arm needs a non-zero normal and an arm cell inside this chunk, or it falls back to a
        // top-mounted lamp.
        boolean arm = (c[2] != 0 || c[3] != 0)
                && ax >= rc.x0 && ax <= rc.x0 + 15 && az >= rc.z0 && az <= rc.z0 + 15;

        put(level, pos, c[0], g, c[1], m.base);
        for (int k = 1; k < h; k++) put(level, pos, c[0], g + k, c[1], m.post);

        if (arm) {
            put(level, pos, c[0], g + h, c[1], m.post);                                 // elbow
            put(level, pos, ax, g + h, az, m.post);
            int ly = g + h - 1;
            // The chain takes the slot under the arm and pushes the lantern one block lower.
            if (m.chain) { put(level, pos, ax, ly, az, Blocks.IRON_CHAIN.defaultBlockState()); ly--; }
            pos.set(ax, ly, az);
            // The lamp goes in only if the slot is air, so it never replaces terrain under the
            // arm.
            if (level.getBlockState(pos).isAir())
                level.setBlock(pos, m.lamp.setValue(LanternBlock.HANGING, true), 2);
        } else {
            put(level, pos, c[0], g + h, c[1], m.lamp);                                 // top-mounted lamp
        }
    }

    /**
     * Roadside prop chosen by the road style and the hash {@code hh}; a second block is
     * placed one step along the road when that cell is free and at the same height.
     */
    private void prop(WorldGenLevel level, RoadColumns rc, RoadNetwork.Road road, int i,
                      int side, int hh, BlockPos.MutableBlockPos pos) {
        int[] c = beside(rc, road, i, side, road.halfWidth() + 2.2);
        if (c == null) return;
        int g = ground(level, c[0], c[1], pos);
        if (g == Integer.MIN_VALUE) return;
        int x = c[0], z = c[1];
        double dx = road.xs()[i + 1] - road.xs()[i], dz = road.zs()[i + 1] - road.zs()[i];
        // The segment direction is snapped to its dominant axis, ties to z, for the second block
        // and the log axis.
        int ux = Math.abs(dx) > Math.abs(dz) ? (int) Math.signum(dx) : 0;
        int uz = Math.abs(dx) > Math.abs(dz) ? 0 : (int) Math.signum(dz);
        // The second block must be in this chunk, off the road and on ground of the same surface
        // height.
        boolean in1 = x + ux >= rc.x0 && x + ux <= rc.x0 + 15 && z + uz >= rc.z0 && z + uz <= rc.z0 + 15
                && !rc.road(x + ux - rc.x0, z + uz - rc.z0)
                && level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x + ux, z + uz) == g;
        Direction.Axis axis = ux != 0 ? Direction.Axis.X : Direction.Axis.Z;
        // The caller passes only hh divisible by 3, so hh / 3 is used to vary the choice. In
        // styles 1 and 2 "kind % 5" makes cases 0..2 twice as likely as 3 and 4.
        int kind = (hh / 3) % 8;

        switch (road.style()) {
            case 1 -> {  // blackstone and nether props
                switch (kind % 5) {
                    case 0 -> {                                                // bone block, slab beside
                        put(level, pos, x, g, z, Blocks.BONE_BLOCK.defaultBlockState()
                                .setValue(RotatedPillarBlock.AXIS, axis));
                        if (in1) put(level, pos, x + ux, g, z + uz, Blocks.BLACKSTONE_SLAB.defaultBlockState());
                    }
                    case 1 -> {                                                // skull on a wall
                        put(level, pos, x, g, z, Blocks.POLISHED_BLACKSTONE_BRICK_WALL.defaultBlockState());
                        put(level, pos, x, g + 1, z, Blocks.SKELETON_SKULL.defaultBlockState()
                                .setValue(SkullBlock.ROTATION, hh % 16));
                    }
                    case 2 -> {                                                // soul campfire on a block
                        put(level, pos, x, g, z, Blocks.POLISHED_BLACKSTONE.defaultBlockState());
                        put(level, pos, x, g + 1, z, Blocks.SOUL_CAMPFIRE.defaultBlockState());
                    }
                    case 3 -> {                                                // basalt with a slab on top
                        put(level, pos, x, g, z, Blocks.BASALT.defaultBlockState());
                        put(level, pos, x, g + 1, z, Blocks.BLACKSTONE_SLAB.defaultBlockState());
                        if (in1) put(level, pos, x + ux, g, z + uz, Blocks.BLACKSTONE.defaultBlockState());
                    }
                    default -> {                                               // crimson roots on nylium
                        put(level, pos, x, g, z, Blocks.CRIMSON_ROOTS.defaultBlockState());
                        // Nylium goes beneath the roots so they stand on soil they can use.
                        pos.set(x, g - 1, z);
                        level.setBlock(pos, Blocks.CRIMSON_NYLIUM.defaultBlockState(), 2);
                    }
                }
            }
            case 2 -> {  // stone and spruce props
                switch (kind % 5) {
                    case 0 -> {                                   // bench (stair pair)
                        // The stair faces away from the road normal, so its back is on the far
                        // side and the seat opens toward the road.
                        Direction f = c[2] > 0 ? Direction.WEST : c[2] < 0 ? Direction.EAST
                                : c[3] > 0 ? Direction.NORTH : Direction.SOUTH;
                        put(level, pos, x, g, z, Blocks.SPRUCE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, f));
                        if (in1) put(level, pos, x + ux, g, z + uz,
                                Blocks.SPRUCE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, f));
                    }
                    case 1 -> {                                   // post lantern
                        put(level, pos, x, g, z, Blocks.STONE_BRICK_WALL.defaultBlockState());
                        put(level, pos, x, g + 1, z, Blocks.LANTERN.defaultBlockState());
                    }
                    case 2 -> {                                   // flowers
                        put(level, pos, x, g, z, (hh % 2 == 0 ? Blocks.CORNFLOWER : Blocks.OXEYE_DAISY).defaultBlockState());
                        if (in1) put(level, pos, x + ux, g, z + uz, Blocks.POPPY.defaultBlockState());
                    }
                    case 3 -> put(level, pos, x, g, z,            // rain barrel
                            Blocks.BARREL.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP));
                    default -> {                                  // hay bales
                        put(level, pos, x, g, z, Blocks.HAY_BLOCK.defaultBlockState());
                        if (in1) put(level, pos, x + ux, g, z + uz,
                                Blocks.HAY_BLOCK.defaultBlockState().setValue(RotatedPillarBlock.AXIS, axis));
                    }
                }
            }
            default -> {  // all other styles: cobble, wood and plant props
                switch (kind) {
                    case 0 -> {                                    // mossy cobblestone with moss carpet
                        put(level, pos, x, g, z, Blocks.MOSSY_COBBLESTONE.defaultBlockState());
                        put(level, pos, x, g + 1, z, Blocks.MOSS_CARPET.defaultBlockState());
                        if (in1) put(level, pos, x + ux, g, z + uz, Blocks.COBBLESTONE.defaultBlockState());
                    }
                    case 1 -> {                                    // walls with a flower pot
                        put(level, pos, x, g, z, Blocks.MOSSY_COBBLESTONE_WALL.defaultBlockState());
                        if (in1) {
                            put(level, pos, x + ux, g, z + uz, Blocks.COBBLESTONE_WALL.defaultBlockState());
                            put(level, pos, x + ux, g + 1, z + uz,
                                    hh % 2 == 0 ? Blocks.FLOWER_POT.defaultBlockState() : Blocks.POTTED_POPPY.defaultBlockState());
                        }
                    }
                    case 2 -> put(level, pos, x, g, z,            // persistent leaf bush
                            Blocks.OAK_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true));
                    case 3 -> {                                   // fence posts
                        put(level, pos, x, g, z, Blocks.OAK_FENCE.defaultBlockState());
                        if (in1) put(level, pos, x + ux, g, z + uz, Blocks.OAK_FENCE.defaultBlockState());
                    }
                    case 4 -> {                                   // hay bales
                        put(level, pos, x, g, z, Blocks.HAY_BLOCK.defaultBlockState());
                        if (hh % 2 == 0) put(level, pos, x, g + 1, z,
                                Blocks.HAY_BLOCK.defaultBlockState().setValue(RotatedPillarBlock.AXIS, axis));
                    }
                    case 5 -> {                                   // logs along the road
                        put(level, pos, x, g, z, Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, axis));
                        if (in1) put(level, pos, x + ux, g, z + uz,
                                Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, axis));
                    }
                    case 6 -> {                                   // candles on a wall, sometimes a pot
                        put(level, pos, x, g, z, Blocks.STONE_BRICK_WALL.defaultBlockState());
                        put(level, pos, x, g + 1, z, Blocks.CANDLE.defaultBlockState()
                                .setValue(CandleBlock.CANDLES, 1 + hh % 3));
                        if (in1 && hh % 2 == 0) put(level, pos, x + ux, g, z + uz,
                                Blocks.DECORATED_POT.defaultBlockState());
                    }
                    default -> {                                   // stripped logs along the road
                        put(level, pos, x, g, z, Blocks.STRIPPED_OAK_LOG.defaultBlockState()
                                .setValue(RotatedPillarBlock.AXIS, axis));
                        if (in1) put(level, pos, x + ux, g, z + uz, Blocks.STRIPPED_OAK_LOG.defaultBlockState()
                                .setValue(RotatedPillarBlock.AXIS, axis));
                    }
                }
            }
        }
    }
}
