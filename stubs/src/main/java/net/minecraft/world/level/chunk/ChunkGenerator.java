// Stand-in for the game API: a level's chunk generator. The host generates no terrain by itself (fillFromNoise runs the
// noise step of a chunk when asked); heights are read from the level's blocks when the height accessor is a level.
package net.minecraft.world.level.chunk;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public class ChunkGenerator {
    private final BiomeSource biomeSource;
    private final int seaLevel;

    public ChunkGenerator(BiomeSource biomeSource, int seaLevel) {
        this.biomeSource = biomeSource;
        this.seaLevel = seaLevel;
    }

    public ChunkGenerator() { this(new BiomeSource(Set.of()), 63); }

    public BiomeSource getBiomeSource() { return biomeSource; }

    public int getSeaLevel() { return seaLevel; }

    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return level instanceof LevelReader reader ? reader.getHeight(type, x, z) : level.getMinY();
    }

    /** The noise step of a chunk: each block is stone where the terrain's density plus the chunk's beardifier is above
     *  zero, else water below the sea level, else air. */
    public void fillFromNoise(RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
        Beardifier beardifier = Beardifier.forStructuresInChunk(structureManager, chunk.getPos());
        ChunkPos pos = chunk.getPos();
        for (int x = pos.getMinBlockX(); x <= pos.getMaxBlockX(); x++)
            for (int z = pos.getMinBlockZ(); z <= pos.getMaxBlockZ(); z++)
                for (int y = chunk.level.getMinBuildHeight(); y < chunk.level.getMaxBuildHeight(); y++) {
                    DensityFunction.SinglePointContext at = new DensityFunction.SinglePointContext(x, y, z);
                    double density = randomState.router().finalDensity().compute(at) + beardifier.compute(at);
                    chunk.level.setBlock(new BlockPos(x, y, z), (density > 0 ? Blocks.STONE : y < seaLevel ? Blocks.WATER : Blocks.AIR).defaultBlockState(), 2);
                }
    }

    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return getBaseHeight(x, z, type, level, randomState) - 1;
    }
}
