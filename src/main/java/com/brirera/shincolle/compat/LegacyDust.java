package com.brirera.shincolle.compat;

import net.minecraft.core.particles.DustParticleOptions;

import org.joml.Vector3f;

/**
 * Dust particle compatibility shim.
 */
public final class LegacyDust {
    private LegacyDust() {}

    /**
     * Build a {@link DustParticleOptions} from float RGB components.
     *
     * @param rgb red, green and blue in {@code x}, {@code y}, {@code z}; alpha is always 1
     * @param scale dust particle size
     */
    public static DustParticleOptions of(Vector3f rgb, float scale) {
        // Components are 0 to 1 floats packed with full alpha; for example (1, 0, 0) gives opaque
        // red.
        return new DustParticleOptions(
            net.minecraft.util.ARGB.colorFromFloat(1.0f, rgb.x, rgb.y, rgb.z),
            scale);
    }
}
