/*
 * Pure arithmetic for vertical motion on water: a proportional controller holds the hull a fixed
 * depth below the surface, and a separate clamp sets the climb speed used when leaving water onto
 * shore.
 */
package com.brirera.shincolle.entity.movement;

import net.minecraft.util.Mth;

public final class ShipBuoyancyController {

    public static final double TARGET_SUBMERGENCE = 0.35;

    public static final double MAX_VERTICAL_SPEED = 0.08;

    public static final double MIN_SHORE_ASCENT_SPEED = 0.12;

    public static final double MAX_SHORE_ASCENT_SPEED = 0.16;

    private static final double POSITION_GAIN = 0.12;

    private ShipBuoyancyController() {
    }

    public static double targetY(double waterSurfaceY) {
        return waterSurfaceY - TARGET_SUBMERGENCE;
    }

    /**
     * Example: surface 64.0, hull at 64.0 gives target 63.65, error -0.35, times 0.12 is -0.042,
     * inside the limit; hull at 60.0 gives 0.438, clamped to 0.08.
     */
    public static double verticalVelocity(double currentY, double waterSurfaceY) {
        final double error = targetY(waterSurfaceY) - currentY;
        return Mth.clamp(error * POSITION_GAIN, -MAX_VERTICAL_SPEED, MAX_VERTICAL_SPEED);
    }

    /**
     * Raises slow or downward velocity to at least 0.12 and caps it at 0.16, so 0.05 gives 0.12
     * and 0.3 gives 0.16.
     */
    public static double shoreAscentVelocity(double currentVelocity) {
        return Mth.clamp(Math.max(currentVelocity, MIN_SHORE_ASCENT_SPEED),
                MIN_SHORE_ASCENT_SPEED, MAX_SHORE_ASCENT_SPEED);
    }
}
