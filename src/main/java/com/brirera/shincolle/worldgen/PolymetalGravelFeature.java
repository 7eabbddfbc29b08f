/*
 * World-generation feature that replaces stone and gravel with polymetal gravel in a small disc
 * around the placement origin. It reports whether any block changed. For an origin above ice over
 * water, it walks down to the first non-water block and uses that height. Otherwise the origin
 * must be water at or below MAX_SEA_FLOOR_Y.
 */
package com.brirera.shincolle.worldgen;

import com.brirera.shincolle.init.ModBlocks;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Finds a small submerged floor patch and leaves any non-matching block untouched. */
public final class PolymetalGravelFeature extends Feature<NoneFeatureConfiguration> {
    public static final int CLUSTER_SIZE = 4;
    public static final int MAX_SEA_FLOOR_Y = 55;

    public PolymetalGravelFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        BlockPos center = context.origin();
        int x = center.getX();
        int y = center.getY();
        int z = center.getZ();

        // Under a frozen surface, search down through the water for the floor
        boolean notFrozen = true;
        if (level.getBlockState(center.below()).is(Blocks.ICE)
                && level.getBlockState(center.below(2)).is(Blocks.WATER)) {
            // Starts at y-3, below the ice at y-1 and water at y-2, and stops at the first
            // non-water block. If the loop reaches 3 above the minimum build height without
            // finding one, notFrozen stays true and the normal check runs on the original origin.
            for (int water = y - 3; water > level.getMinBuildHeight() + 3; --water) {
                if (!level.getBlockState(new BlockPos(x, water, z)).is(Blocks.WATER)) {
                    y = water;
                    notFrozen = false;
                    break;
                }
            }
        }

        // A floor found under ice skips this check, so the depth limit applies only to open-water
        // origins.
        if (notFrozen && (!level.getBlockState(new BlockPos(x, y, z)).is(Blocks.WATER) || y > MAX_SEA_FLOOR_Y)) {
            return false;
        }

        BlockState gravel = ModBlocks.POLYMETAL_GRAVEL.get().defaultBlockState();
        // Radius is 1, 2 or 3.
        int radius = random.nextInt(3) + 1;
        boolean changed = false;
        for (int patchX = x - radius; patchX <= x + radius; ++patchX) {
            for (int patchZ = z - radius; patchZ <= z + radius; ++patchZ) {
                int dx = patchX - x;
                int dz = patchZ - z;
                // Keeps columns inside the circle. With radius 2, offset (2,0) passes (4 ≤ 4) but
                // (2,1) is skipped (5 > 4), giving 13 columns.
                if (dx * dx + dz * dz > radius * radius) continue;
                // Checks three layers per column, from one below to one above y. Blocks other than
                // stone or gravel are left alone.
                for (int patchY = y - 1; patchY <= y + 1; ++patchY) {
                    BlockPos pos = new BlockPos(patchX, patchY, patchZ);
                    if (level.getBlockState(pos).is(Blocks.STONE)
                            || level.getBlockState(pos).is(Blocks.GRAVEL)) {
                        // UPDATE_CLIENTS sends the change to clients without triggering neighbour
                        // updates.
                        level.setBlock(pos, gravel, Block.UPDATE_CLIENTS);
                        changed = true;
                    }
                }
            }
        }
        // False when no stone or gravel lay within the patch.
        return changed;
    }
}
