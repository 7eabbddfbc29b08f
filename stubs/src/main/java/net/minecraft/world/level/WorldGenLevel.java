// Stand-in for the game API: the level world generation writes to.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;

public interface WorldGenLevel extends ServerLevelAccessor {
    default long getSeed() { return 0L; }

    ChunkAccess getChunk(BlockPos pos);

    Holder<Biome> getBiome(BlockPos pos);
}
