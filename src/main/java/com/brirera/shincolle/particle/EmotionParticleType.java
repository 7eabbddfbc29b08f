/*
 * Defines the emotion particle type by handing both of its codecs over to EmotionParticleOptions,
 * so stored data and network sync share one payload layout.
 */
package com.brirera.shincolle.particle;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** A particle type carrying one {@link ShipEmotion}. */
public final class EmotionParticleType extends ParticleType<EmotionParticleOptions> {

    public EmotionParticleType() {
        // Passes false for the vanilla ParticleType override-limiter flag, keeping the default
        // spawn limits.
        super(false);
    }

    @Override
    public MapCodec<EmotionParticleOptions> codec() {
        return EmotionParticleOptions.CODEC;
    }

    @Override
    public StreamCodec<? super RegistryFriendlyByteBuf, EmotionParticleOptions> streamCodec() {
        return EmotionParticleOptions.STREAM_CODEC;
    }
}
