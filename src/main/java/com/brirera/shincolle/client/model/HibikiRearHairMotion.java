package com.brirera.shincolle.client.model;

import java.util.Arrays;

/** Rear hair rotations of the Hibiki model: six first links and five tips. */
final class HibikiRearHairMotion {
    private HibikiRearHairMotion() {}

    static Pose calculate(float limbSwing, float ageInTicks, float headXRot, float headZRot) {
        // Like the side hair, the strands follow the head at half strength in the opposite
        // direction. The sway art has no source here, so the tips stay at rest.
        float[] firstX = new float[6];
        float[] firstZ = new float[6];
        Arrays.fill(firstX, headXRot * -0.5F);
        Arrays.fill(firstZ, headZRot * -0.5F);
        return new Pose(firstX, firstZ, new float[5]);
    }

    record Pose(float[] firstX, float[] firstZ, float[] tipMotion) {}
}
