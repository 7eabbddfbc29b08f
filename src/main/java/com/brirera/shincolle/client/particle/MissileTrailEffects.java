/*
 * Spawns trail puffs for one missile through the registered particle provider, but only when
 * MissileTrail.visible allows it and the missile belongs to the client's current level. Positions
 * and velocities come from MissileTrail.emit.
 */
package com.brirera.shincolle.client.particle;

import com.brirera.shincolle.entity.projectile.HeavyShellEntity;
import com.brirera.shincolle.particle.MissileTrail;
import com.brirera.shincolle.particle.MissileTrailParticleOptions;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/** Spawns client trail particles behind a visible missile. */
public final class MissileTrailEffects {
    public static void tick(HeavyShellEntity missile) {
        if (!MissileTrail.visible(missile.isManualMissile(), missile.isRemoved(),
                missile.isInvisible(), missile.tickCount)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != missile.level()) {
            return;
        }
        // The options carry the launch speed so that the provider can tint each puff by it.
        MissileTrailParticleOptions options = new MissileTrailParticleOptions(missile.launchSpeed());
        MissileTrail.emit(missile.position(), missile.getDeltaMovement(), options.launchSpeed(), sample -> {
            Vec3 p = sample.position();
            Vec3 v = sample.velocity();
            minecraft.particleEngine.createParticle(options, p.x, p.y, p.z, v.x, v.y, v.z);
        });
    }

    private MissileTrailEffects() {}
}
