/*
 * Computes a fishing line's sag curve between a holder's hand and a hook, split into 16 segments.
 * Callers first get a bob from bob, then get the hand-to-hook delta from delta, then sample the
 * points from point.
 */
package com.brirera.shincolle.client.render;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Client geometry for a fishing line drawn from its holder to the hook. */
public final class FishingLine {
    public static final int SEGMENTS = 16;
    public static final int COLOUR = 200;

    public static float bob(int age, float partialTick) {
        // The bob swings between -0.05 and 0.05 with a period of about 42 ticks, that is 2π /
        // 0.15.
        return Mth.cos((age + partialTick) * 0.15F) * 0.05F;
    }

    public static Vec3 delta(Vec3 host, Vec3 hook, float yawDegrees, float width, float height,
            boolean leftHanded, boolean crouching, boolean sitting, float bob) {
        float yaw = yawDegrees * (float)(Math.PI / 180.0);
        double sin = Mth.sin(yaw), cos = Mth.cos(yaw);
        double hand = leftHanded ? -0.25D : 0.25D;
        // The hand sits 0.25 to the side, mirrored when left-handed, and `width` ahead along the
        // yaw. At yaw 0 this gives x = host.x - 0.25 and z = host.z + width.
        double x = host.x - cos * hand - sin * width;
        double y = host.y + height * 0.8F - 0.45D;
        double z = host.z - sin * hand + cos * width;
        // For a standing holder of height 2, the start is 1.15 above the feet plus a posture of
        // 0.4. Crouching lowers this by 0.1875, and sitting lowers it by a further 0.6.
        double posture = (crouching ? -0.1875D : 0.0D) + height * 0.2D;
        if (sitting) posture += height * -0.3D;
        float y2 = bob - 0.25F;
        return new Vec3((float)(x - hook.x), (float)(y - (hook.y + 0.55D + y2)) + posture,
                (float)(z - hook.z));
    }

    public static Vec3 point(Vec3 delta, int index, float bob) {
        // Index 0 to 16 runs t from 0 to 1, and y follows (t² + t) / 2. That gives 0, then 0.375
        // of delta.y at the midpoint, then all of delta.y, so the line sags toward the hook.
        float t = index / (float)SEGMENTS;
        return new Vec3(delta.x * t, bob + delta.y * (t * t + t) * 0.5D, delta.z * t);
    }

    private FishingLine() {}
}
