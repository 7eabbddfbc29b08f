/*
 * Removes snow from road surfaces in overworld chunks. It asks the level's RoadNetwork for this
 * chunk's road column plan, then checks each road column at its rounded walk height and one block
 * above. Any snow layer found becomes air, and the block under it loses its snowy flag. It returns
 * true only if at least one layer was removed.
 */
package com.brirera.shincolle.worldgen.road;

import com.brirera.shincolle.utility.LogHelper;
import com.brirera.shincolle.worldgen.FeatureCtx;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Sweeps snow layers off the road columns of a chunk, and clears the snowy flag of the
 * block beneath each removed layer.
 */
public class RoadSnowFeature extends Feature {

    public static final MapCodec<RoadSnowFeature> CODEC = MapCodec.unit(RoadSnowFeature::new);

    @Override
    public MapCodec<RoadSnowFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator chunkGenerator, RandomSource random, BlockPos origin) {
        return place(new FeatureCtx(level, chunkGenerator, random, origin));
    }

    /**
     * Any throwable from the sweep is logged and the chunk is left untouched, so one failing chunk
     * returns false instead of aborting generation.
     */
    public boolean place(FeatureCtx ctx) {
        try {
            return placeSafe(ctx);
        } catch (Throwable e) {
            LogHelper.info("WARN: " + getClass().getSimpleName() + " skipped a chunk: " + e);
            return false;
        }
    }

    private boolean placeSafe(FeatureCtx ctx) {
        WorldGenLevel level = ctx.level();
        if (level.getLevel().dimension() != Level.OVERWORLD) {
            return false;
        }
        ChunkPos cp = ChunkPos.containing(ctx.origin());
        // columns returns null when world roads are off in config, so both null and an empty plan
        // mean there is nothing to sweep.
        RoadColumns rc = RoadNetwork.of(level.getLevel()).columns(cp.x(), cp.z());
        if (rc == null || rc.empty()) {
            return false;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean swept = false;
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                if (!rc.road(lx, lz)) {
                    continue;
                }
                // Example: a walk height of 64.4 rounds to 64, so y 64 and 65 are checked.
                int h = Math.round(rc.walk(lx, lz));
                for (int y = h; y <= h + 1; y++) {
                    pos.set(rc.x0 + lx, y, rc.z0 + lz);
                    if (level.getBlockState(pos).is(Blocks.SNOW)) {
                        // Flag 2 notifies clients without triggering neighbour block updates.
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
                        // The position is reused for the block below; the next y iteration resets
                        // it.
                        pos.setY(y - 1);
                        BlockState below = level.getBlockState(pos);
                        if (below.hasProperty(BlockStateProperties.SNOWY)) {
                            level.setBlock(pos, below.setValue(BlockStateProperties.SNOWY, false), 2);
                        }
                        swept = true;
                    }
                }
            }
        }
        return swept;
    }
}
