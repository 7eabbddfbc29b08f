// Stand-in for the game API: a kind of particle with the codecs of its options.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Stored but never read here; the game's particle type exposes it through getOverrideLimiter().
 */
public class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;
    private final MapCodec<T> codec;
    private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

    protected ParticleType(boolean overrideLimiter) { this(overrideLimiter, null, null); }

    public ParticleType(boolean overrideLimiter, MapCodec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
        this.overrideLimiter = overrideLimiter;
        this.codec = codec;
        this.streamCodec = streamCodec;
    }

    public MapCodec<T> codec() { return codec; }

    public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() { return streamCodec; }
}
