package com.brirera.shincolle.particle;

import java.util.function.Consumer;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Water splash positions around a fishing hook. Pure: the caller consumes the
 * produced particle positions.
 */
public final class FishingWater {
    private FishingWater() {}

    /** Emits at age 4, then by chance every 64 ticks. */
    public static boolean shouldEmit(int age, RandomSource random) {
        // (age & 63) == 0 means a multiple of 64, and age > 0 excludes age 0. Each such tick has a
        // 35% chance.
        return age == 4 || (age > 0 && (age & 63) == 0 && random.nextFloat() < 0.35f);
    }

    /** 14 positions scattered around the hook, biased 0.1 downward. */
    public static void emit(Vec3 hook, RandomSource random, Consumer<Vec3> sink) {
        for (int i = 0; i < 14; i++) {
            // dy spans ±0.125 and dx, dz span ±0.75, all shifted 0.1 downward.
            double dy = (random.nextFloat() - 0.5f) * 0.25;
            double dx = (random.nextFloat() - 0.5f) * 1.5;
            double dz = (random.nextFloat() - 0.5f) * 1.5;
            sink.accept(hook.add(dx, dy - 0.1, dz));
        }
    }
}
