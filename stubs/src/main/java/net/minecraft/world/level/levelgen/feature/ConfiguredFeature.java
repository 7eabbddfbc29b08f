// Stand-in for the game API: a feature with its configuration, as the world-generation data names it.
// Also does what the project's mixin ConfiguredFeatureMixin injects at the head of place: the trees, huge fungi and huge
// mushrooms of world generation are refused beside roads (RoadFeature.nearRoad).
package net.minecraft.world.level.levelgen.feature;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class ConfiguredFeature<FC, F extends Feature<FC>> {
    private final F feature;
    private final FC config;

    public ConfiguredFeature(F feature, FC config) {
        this.feature = feature;
        this.config = config;
    }

    public boolean place(WorldGenLevel level, ChunkGenerator chunkGenerator, RandomSource random, BlockPos origin) {
        if (level instanceof net.minecraft.server.level.WorldGenRegion
                && (feature instanceof TreeFeature || feature instanceof HugeFungusFeature || feature instanceof AbstractHugeMushroomFeature)
                && com.brirera.shincolle.worldgen.road.RoadFeature.nearRoad(level, origin, 4.5D)) return false;
        return feature.place(new FeaturePlaceContext<>(Optional.empty(), level, chunkGenerator, random, origin, config));
    }
}
