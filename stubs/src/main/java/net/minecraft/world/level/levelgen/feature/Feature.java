// Stand-in for the game API: a kind of feature placed in the world, configured by FC.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public abstract class Feature<FC> {
    private final Codec<FC> configuredCodec;

    /** Older shape: a feature with no configuration codec. */
    protected Feature() { this(null); }

    public Feature(Codec<FC> configuredCodec) { this.configuredCodec = configuredCodec; }

    /** Newer shape: the codec its feature type is registered with in FEATURE_TYPE; it yields this feature. */
    @SuppressWarnings("rawtypes")
    public MapCodec<? extends Feature> codec() { return MapCodec.unit(this); }

    /** Places the feature; false when it did not fit there. A feature overrides this or the newer shape below. */
    public boolean place(FeaturePlaceContext<FC> context) {
        return place(context.level(), context.chunkGenerator(), context.random(), context.origin());
    }

    /** Newer shape: places the feature without a configuration. */
    public boolean place(WorldGenLevel level, ChunkGenerator chunkGenerator, RandomSource random, BlockPos origin) {
        return place(new FeaturePlaceContext<>(Optional.empty(), level, chunkGenerator, random, origin, null));
    }
}
