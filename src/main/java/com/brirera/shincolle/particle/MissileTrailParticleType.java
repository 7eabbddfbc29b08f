/*
 * Registers the missile trail particle type by handing back the codecs defined on its options
 * record.
 */
package com.brirera.shincolle.particle;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Particle type that serializes the missile trail's launch speed. */
public final class MissileTrailParticleType extends ParticleType<MissileTrailParticleOptions> {
	public MissileTrailParticleType() {
		// Passes false as ParticleType's limiter-override flag, so these particles obey the normal
		// particle limit.
		super(false);
	}

	@Override
	public MapCodec<MissileTrailParticleOptions> codec() {
		return MissileTrailParticleOptions.CODEC;
	}

	@Override
	public StreamCodec<? super RegistryFriendlyByteBuf, MissileTrailParticleOptions> streamCodec() {
		return MissileTrailParticleOptions.STREAM_CODEC;
	}
}
