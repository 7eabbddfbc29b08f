/*
 * Registers the mod's client particle factories on the mod event bus when providers are
 * registered.
 */
package com.brirera.shincolle.client.particle;

import com.brirera.shincolle.init.ModParticles;

import net.minecraft.core.particles.ParticleType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/** Registers the mod's client particle providers. */
@EventBusSubscriber(modid = "shincolle", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ParticleClientEvents {
    private ParticleClientEvents() {}

    @SubscribeEvent
    public static void registerProviders(RegisterParticleProvidersEvent event) {
        // Sprite-set providers receive the sprites loaded for their type (wake, core steam and
        // missile trail); the raw ParticleType casts let the registry values pass without matching
        // generics.
        event.registerSpriteSet((ParticleType) ModParticles.SHIP_WAKE.get(), ShipWakeParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.CORE_STEAM.get(), CoreSteamParticle.Provider::new);
        event.registerSpriteSet((ParticleType) ModParticles.MISSILE_TRAIL.get(), MissileTrailParticle.Provider::new);
        // Emotion and combat text use registerSpecial, so they get no sprite set.
        event.registerSpecial((ParticleType) ModParticles.EMOTION.get(), new EmotionParticle.Provider());
        event.registerSpecial((ParticleType) ModParticles.COMBAT_TEXT.get(), new CombatTextParticle.Provider());
    }
}
