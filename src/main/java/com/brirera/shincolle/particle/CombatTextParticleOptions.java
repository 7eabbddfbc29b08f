/*
 * Wraps one CombatText value as particle options and supplies both serialisation forms that the
 * particle type hands out. The map codec stores the text as its lowercase id, and the stream codec
 * writes the enum constant directly. getType links these options back to the registered
 * combat-text type.
 */
package com.brirera.shincolle.particle;

import com.brirera.shincolle.init.ModParticles;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Which message the combat-text sprite draws. */
public record CombatTextParticleOptions(CombatText text) implements ParticleOptions {

    /**
     * Decoding goes through CombatText.parse, so an unrecognised id becomes MISS instead of
     * failing the decode.
     */
    public static final MapCodec<CombatTextParticleOptions> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("text").forGetter(p -> p.text.id()))
            .apply(i, id -> new CombatTextParticleOptions(CombatText.parse(id))));

    /**
     * The network form writes the enum with writeEnum rather than as the string id, so both sides
     * must share the same CombatText constant order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CombatTextParticleOptions> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeEnum(p.text),
            buf -> new CombatTextParticleOptions(buf.readEnum(CombatText.class)));

    @Override
    public ParticleType<CombatTextParticleOptions> getType() {
        return ModParticles.COMBAT_TEXT.get();
    }
}
