package com.brirera.shincolle.compat;

import java.util.Random;

import net.minecraft.util.RandomSource;

/**
 * Legacy math helpers: a {@link Random} seeded from a {@link RandomSource}, and a float sqrt.
 */
public final class LegacyMath {
    private LegacyMath() {}

    public static Random random(RandomSource source) {
        return new Random(source.nextLong());
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }
}
