/*
 * Defines the combat-text particle type by handing both of its codecs over to
 * CombatTextParticleOptions, so stored data and network sync share one definition of the payload.
 */
package com.brirera.shincolle.particle;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** A particle type carrying one {@link CombatText} message. */
public final class CombatTextParticleType extends ParticleType<CombatTextParticleOptions> {

    public CombatTextParticleType() {
        // Passes false for the vanilla ParticleType override-limiter flag, keeping the default
        // spawn limits.
        super(false);
    }

    @Override
    public MapCodec<CombatTextParticleOptions> codec() {
        return CombatTextParticleOptions.CODEC;
    }

    @Override
    public StreamCodec<? super RegistryFriendlyByteBuf, CombatTextParticleOptions> streamCodec() {
        return CombatTextParticleOptions.STREAM_CODEC;
    }
}
