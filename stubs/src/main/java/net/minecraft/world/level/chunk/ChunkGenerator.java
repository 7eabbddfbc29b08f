// Stand-in for the game API: a level's chunk generator. The host generates no terrain; heights are read from the
// level's blocks when the height accessor is a level.
package net.minecraft.world.level.chunk;

import java.util.Set;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.BiomeSource;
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

    public int getMinY() { return -64; }

    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return level instanceof LevelReader reader ? reader.getHeight(type, x, z) : level.getMinY();
    }

    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return getBaseHeight(x, z, type, level, randomState) - 1;
    }
}
