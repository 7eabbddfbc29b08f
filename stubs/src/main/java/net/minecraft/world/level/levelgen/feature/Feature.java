// Stand-in for the game API: a kind of feature placed in the world, configured by FC.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

public abstract class Feature<FC> {
    private final Codec<FC> configuredCodec;

    /** Older shape: a feature with no configuration codec. */
    protected Feature() { this(null); }

    public Feature(Codec<FC> configuredCodec) { this.configuredCodec = configuredCodec; }

    public Codec<FC> configuredCodec() { return configuredCodec; }

    /** Places the feature; false when it did not fit there. */
    public abstract boolean place(FeaturePlaceContext<FC> context);
}
