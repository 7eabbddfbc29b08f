/*
 * Replays a light-gun hit effect on the client. LightGunBurst.emit generates samples from the
 * message's effect, origin, direction, dimensions and yaw, using the level's random. Each sample
 * becomes one vanilla particle at its position and velocity. Nothing happens without a loaded
 * level.
 */
package com.brirera.shincolle.client.particle;

import com.brirera.shincolle.network.LightGunEffectMessage;
import com.brirera.shincolle.particle.LightGunBurst;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.phys.Vec3;

/** Converts light-gun hit effect samples into vanilla client particles. */
public final class LightGunEffects {
    private LightGunEffects() {}

    public static void show(LightGunEffectMessage message) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        LightGunBurst.emit(message.effect(), message.origin(), message.direction(),
                message.dimensions(), message.yaw(), level.random, sample -> {
                    // The switch expression has no default, so a new sprite constant fails to
                    // compile until it is mapped here.
                    SimpleParticleType type = switch (sample.sprite()) {
                        case LARGE_SMOKE -> ParticleTypes.LARGE_SMOKE;
                        case EXPLOSION -> ParticleTypes.EXPLOSION;
                        case EXPLOSION_EMITTER -> ParticleTypes.EXPLOSION_EMITTER;
                        case LAVA -> ParticleTypes.LAVA;
                        case SNOW_SMOKE -> ParticleTypes.POOF;
                        case SNOWBALL -> ParticleTypes.ITEM_SNOWBALL;
                    };
                    Vec3 p = sample.position();
                    Vec3 v = sample.velocity();
                    level.addParticle(type, p.x, p.y, p.z, v.x, v.y, v.z);
                });
    }
}
