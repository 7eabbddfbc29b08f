package com.brirera.shincolle.utility;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;

/**
 * Client-side attack particles of the legacy code, spawned in the client level.
 */
public final class ParticleHelper {
    private ParticleHelper() {}

    /** The legacy particle type (49 is the only one spawned) is drawn as vanilla smoke. */
    public static void spawnAttackParticleAt(double x, double y, double z, double vx, double vy, double vz, byte type) {
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        level.addParticle(ParticleTypes.SMOKE, x, y, z, vx, vy, vz);
    }
}
