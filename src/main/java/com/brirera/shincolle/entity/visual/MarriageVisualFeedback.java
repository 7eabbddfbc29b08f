/*
 * Sends a burst of heart particles from the server to nearby clients, centred 1.5 blocks above the
 * given ship's position.
 */
package com.brirera.shincolle.entity.visual;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Server-sent heart particles shown around a ship for a marriage.
 */
public final class MarriageVisualFeedback {
    public static final int HEART_COUNT = 7;
    public static final double HORIZONTAL_SPREAD = 1.0D;
    public static final double VERTICAL_SPREAD = 1.0D;
    public static final double SPEED = 0.02D;

    private MarriageVisualFeedback() {
    }

    public static void emit(ServerLevel level, Entity ship) {
        // The hearts are randomly offset by up to the spread values on each axis, and the 1.5 lift
        // raises the burst above the ship's feet position.
        level.sendParticles(ParticleTypes.HEART,
                ship.getX(), ship.getY() + 1.5D, ship.getZ(),
                HEART_COUNT, HORIZONTAL_SPREAD, VERTICAL_SPREAD, HORIZONTAL_SPREAD, SPEED);
    }
}
