package com.brirera.shincolle.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * What a castle feature is handed: the level, the chunk generator, a random source and
 * the origin to build from.
 */
public record FeatureCtx(WorldGenLevel level, ChunkGenerator chunkGenerator,
                         RandomSource random, BlockPos origin) {}
