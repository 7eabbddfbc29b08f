/*
 * Carries an emote plus optional attachment data (host entity id, height above it and an
 * entity-type number) as particle options. The map codec reads the emote by case-insensitive name
 * and fills a missing host, height or entity_type with -1, 0 or 2. The stream codec writes all
 * four fields in a fixed order. Callers build options either with the one-argument constructor
 * (unattached) or with attached().
 */
package com.brirera.shincolle.particle;

import com.brirera.shincolle.init.ModParticles;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.Entity;

/**
 * Which emote the sprite shows.
 *
 * <p>{@code hostId} + {@code height} attach the sprite to an entity; a
 * {@code hostId} of -1 leaves it unattached. {@code entityType} defaults to 2.
 */
public record EmotionParticleOptions(ShipEmotion emotion, int hostId, float height,
                                     int entityType) implements ParticleOptions {

    /**
     * An unrecognised emotion name decodes as QUESTION through parse instead of failing.
     */
    public static final MapCodec<EmotionParticleOptions> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("emotion").forGetter(p -> p.emotion.id()),
            Codec.INT.optionalFieldOf("host", -1).forGetter(EmotionParticleOptions::hostId),
            Codec.FLOAT.optionalFieldOf("height", 0f).forGetter(EmotionParticleOptions::height),
            Codec.INT.optionalFieldOf("entity_type", 2).forGetter(EmotionParticleOptions::entityType))
            .apply(i, (id, host, height, ty) ->
                    new EmotionParticleOptions(parse(id), host, height, ty)));

    /**
     * The writer and the reader must keep the same field order: enum, int host, float height, int
     * entity type.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EmotionParticleOptions> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeEnum(p.emotion);
                        buf.writeInt(p.hostId);
                        buf.writeFloat(p.height);
                        buf.writeInt(p.entityType);
                    },
                    buf -> new EmotionParticleOptions(buf.readEnum(ShipEmotion.class),
                            buf.readInt(), buf.readFloat(), buf.readInt()));

    /** Unattached convenience - not bound to an entity. */
    public EmotionParticleOptions(ShipEmotion emotion) {
        this(emotion, -1, 0f, 2);
    }

    /** An emote bound to an entity, held {@code height} above it. */
    public static EmotionParticleOptions attached(ShipEmotion emotion,
                                                  Entity host,
                                                  float height, int entityType) {
        // Only the host's runtime id is stored, so the receiving side has to look the entity up by
        // that id.
        return new EmotionParticleOptions(emotion, host.getId(), height, entityType);
    }

    /**
     * Upper-cases before lookup, so "question" and "QUESTION" both resolve to QUESTION; only
     * IllegalArgumentException falls back.
     */
    private static ShipEmotion parse(String id) {
        try {
            return ShipEmotion.valueOf(id.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return ShipEmotion.QUESTION;
        }
    }

    @Override
    public ParticleType<EmotionParticleOptions> getType() {
        // Ties these options to the registered emotion type, whose codecs are the two defined
        // above.
        return ModParticles.EMOTION.get();
    }
}
