package com.brirera.shincolle.client.particle;

/**
 * Calculations for the surface wake spawned behind moving ships.
 *
 * <p>The spawn offset and the particle velocity are capped separately.
 */
public final class ShipWake {
    public record Motion(double sourceX, double sourceZ, double velocityX, double velocityZ) {}

    /**
     * Example: dx 0.4, dz 0.1 clamps to 0.25 and 0.1. The velocity -0.375, -0.15 has speed 0.404,
     * which exceeds 0.25, so it is scaled to about -0.232, -0.093. The source offset becomes 0.75,
     * 0.3.
     */
    public static Motion motion(double dx, double dz) {
        double x = Math.max(-0.25d, Math.min(0.25d, dx));
        double z = Math.max(-0.25d, Math.min(0.25d, dz));
        double vx = -x * 1.5d;
        double vz = -z * 1.5d;
        double speed = Math.hypot(vx, vz);
        if (speed > 0.25d) {
            vx *= 0.25d / speed;
            vz *= 0.25d / speed;
        }
        return new Motion(x * 3d, z * 3d, vx, vz);
    }

    public static boolean visible(boolean alive, boolean inFluid, boolean passenger,
            double dx, double dz) {
        // Rejects non-finite deltas and zero horizontal movement. Riding ships leave no wake.
        return alive && inFluid && !passenger && Double.isFinite(dx) && Double.isFinite(dz)
                && (dx != 0d || dz != 0d);
    }

    /** Maps vanilla's all/decreased/minimal particle levels to 5/3/1 particles per tick. */
    public static int count(int particleSetting) {
        return (int) ((3 - Math.max(0, Math.min(2, particleSetting))) * 1.8f);
    }

    /** Maps the age over 40 ticks to one of eight sprite frames {@code 0..7}. */
    public static int sprite(int age) {
        return Math.max(0, Math.min(7, age * 8 / 40));
    }

    public static float size(float width, int age, float partialTicks) {
        // Grows from zero to width * 0.3 within the first ticks, then holds.
        return width * 0.3f * Math.max(0f, Math.min(1f, (age + partialTicks) / 40f * 32f));
    }

    private ShipWake() {}
}
