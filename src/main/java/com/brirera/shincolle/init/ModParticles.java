/*
 * Registers the mod's particle types in a deferred register under the "shincolle" namespace. Three
 * of them are custom types whose particles carry their own option data, and two are option-less
 * SimpleParticleTypes. Like any deferred register, the holders bind only after register attaches
 * it to the mod event bus and the particle registry event runs.
 */
package com.brirera.shincolle.init;

import com.brirera.shincolle.particle.CombatTextParticleOptions;
import com.brirera.shincolle.particle.CombatTextParticleType;
import com.brirera.shincolle.particle.EmotionParticleOptions;
import com.brirera.shincolle.particle.EmotionParticleType;
import com.brirera.shincolle.particle.MissileTrailParticleOptions;
import com.brirera.shincolle.particle.MissileTrailParticleType;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registration of the mod's particle types.
 */
public final class ModParticles {
    private ModParticles() {}

    private static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, "shincolle");

    /**
     * The constructor reference acts as the supplier, so the type object is created only when the
     * registry event runs.
     */
    public static final DeferredHolder<ParticleType<?>, ParticleType<EmotionParticleOptions>> EMOTION =
            PARTICLES.register("emotion", EmotionParticleType::new);
    public static final DeferredHolder<ParticleType<?>, ParticleType<CombatTextParticleOptions>> COMBAT_TEXT =
            PARTICLES.register("combat_text", CombatTextParticleType::new);
    /**
     * The flag is the override-limiter setting. SHIP_WAKE (false) is subject to the client's
     * particle limiting, while CORE_STEAM (true) bypasses it.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SHIP_WAKE =
            PARTICLES.register("ship_wake", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> CORE_STEAM =
            PARTICLES.register("core_steam", () -> new SimpleParticleType(true));
    public static final DeferredHolder<ParticleType<?>, ParticleType<MissileTrailParticleOptions>> MISSILE_TRAIL =
            PARTICLES.register("missile_trail", MissileTrailParticleType::new);

    /**
     * Call this during mod construction; otherwise no particle holder here resolves.
     */
    public static void register(IEventBus modBus) {
        PARTICLES.register(modBus);
    }
}
