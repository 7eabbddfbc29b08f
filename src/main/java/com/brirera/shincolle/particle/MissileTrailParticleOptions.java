/*
 * An immutable launch speed carried by the missile trail particle, readable from a map codec and
 * from the network stream. The map codec checks the value before it builds a record, so bad data
 * gives an error result. The stream codec calls the constructor directly, so a bad float read from
 * the buffer throws instead.
 */
package com.brirera.shincolle.particle;

import com.brirera.shincolle.init.ModParticles;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Particle options carrying the launch speed of the missile exhaust. */
public record MissileTrailParticleOptions(float launchSpeed) implements ParticleOptions {
	/**
	 * Decoding rejects NaN, infinities and negatives as a DataResult error. Encoding always
	 * succeeds, because the constructor has already checked the value.
	 */
	public static final MapCodec<MissileTrailParticleOptions> CODEC = Codec.FLOAT
			.fieldOf("launch_speed")
			.flatXmap(speed -> Float.isFinite(speed) && speed >= 0.0F
					? DataResult.success(new MissileTrailParticleOptions(speed))
					: DataResult.error(() -> "Invalid missile launch speed"),
					options -> DataResult.success(options.launchSpeed()));
	/**
	 * Writes one raw float; on read, an invalid value makes the compact constructor throw
	 * IllegalArgumentException.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, MissileTrailParticleOptions> STREAM_CODEC = StreamCodec.of(
			(buffer, options) -> buffer.writeFloat(options.launchSpeed()), buffer ->
					new MissileTrailParticleOptions(buffer.readFloat()));

	/**
	 * Zero is allowed; NaN, infinities and negatives are not.
	 */
	public MissileTrailParticleOptions {
		if (!Float.isFinite(launchSpeed) || launchSpeed < 0.0F) {
			throw new IllegalArgumentException("Invalid missile launch speed");
		}
	}

	@Override
	public ParticleType<MissileTrailParticleOptions> getType() {
		// Returns the type registered in ModParticles, whose codecs point back at this record.
		return ModParticles.MISSILE_TRAIL.get();
	}
}
