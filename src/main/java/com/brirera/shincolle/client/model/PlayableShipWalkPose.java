/*
 * Turns walk-cycle inputs into six limb rotation values for one of three ship variants, with legs
 * always swinging in opposite phase and arms either fixed or gently swaying.
 */
package com.brirera.shincolle.client.model;

public record PlayableShipWalkPose(
        float leftArmX,
        float leftArmZ,
        float rightArmX,
        float rightArmZ,
        float leftLegX,
        float rightLegX) {

    public enum Variant {
        INAZUMA,
        HIBIKI,
        AKATSUKI
    }

    public static PlayableShipWalkPose calculate(Variant variant, float limbSwing, float limbSwingAmount,
            float ageInTicks) {
        float leftStep = cosine(limbSwing * 0.7F) * limbSwingAmount;
        // Adding pi puts the right leg half a cycle behind, so with full swing amount, when
        // leftStep is 1 rightStep is -1.
        float rightStep = cosine(limbSwing * 0.7F + 3.1415927F) * limbSwingAmount;

        // This variant holds its arms still; only the legs swing, at half amplitude around small
        // fixed offsets.
        if (variant == Variant.INAZUMA) {
            return new PlayableShipWalkPose(
                    -0.2793F,
                    0.2793F,
                    -0.2793F,
                    -0.2793F,
                    (leftStep * 0.5F) - 0.1222F,
                    (rightStep * 0.5F) - 0.0698F);
        }

        // The cosine stays within -1..1, so the 0.03 scale sways arm Z only about 0.03 around
        // ±armZ, mirrored between arms.
        float idleWave = cosine((ageInTicks * 0.08F) + (limbSwing * 0.25F));
        float armZ = variant == Variant.AKATSUKI ? 0.42F : 0.30F;
        // Each arm swings with the opposite leg's step, at a quarter of that step's amplitude.
        return new PlayableShipWalkPose(
                0.1745F + (rightStep * 0.25F),
                -armZ + (idleWave * 0.03F),
                -0.0523F + (leftStep * 0.25F),
                armZ + (-idleWave * 0.03F),
                -0.14F + (leftStep * 0.5F),
                -0.0523F + (rightStep * 0.5F));
    }

    private static float cosine(float value) {
        return (float) Math.cos(value);
    }
}
