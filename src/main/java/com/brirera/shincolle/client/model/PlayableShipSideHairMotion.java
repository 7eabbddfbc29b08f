/*
 * Produces rotations for two hair links on each side. Each angle is a variant base plus an idle
 * sway plus half the head's pitch or roll with its sign reversed. The first links on both sides
 * share the same X value, and the second links sway on a separate phase.
 */
package com.brirera.shincolle.client.model;

/** Calculates the two-link side hair rotations of the classical hairstyles, following the head's
 * pitch and roll. */
public final class PlayableShipSideHairMotion {
   private PlayableShipSideHairMotion() {
   }

   public static Pose calculate(PlayableShipWalkPose.Variant variant, float limbSwing, float ageInTicks,
                                float headXRot, float headZRot) {
      float twinkle = (float) Math.cos(ageInTicks * 0.08F + limbSwing * 0.25F);
      // The second link adds a 0.3 phase offset and doubles the limb-swing weight, so its sway is
      // offset from the first link's.
      float twinkle2 = (float) Math.cos(ageInTicks * 0.08F + 0.3F + limbSwing * 0.5F);
      // The hair counter-rotates: a head pitch of 0.4 adds -0.2 to all four X rotations.
      float pitch = headXRot * -0.5F;
      float roll = headZRot * -0.5F;
      boolean hibiki = variant == PlayableShipWalkPose.Variant.HIBIKI;
      float firstBase = hibiki ? -0.2618F : -0.0524F;
      float secondAmplitude = variant == PlayableShipWalkPose.Variant.INAZUMA ? 0.07F : 0.1F;
      float leftSecondBase = hibiki ? 0.3142F : 0.0873F;
      float rightSecondBase = hibiki ? 0.21F : 0.0873F;
      float leftFirstZ = hibiki ? 0.087F : 0.1396F;
      float rightFirstZ = hibiki ? -0.0873F : -0.1396F;

      return new Pose(
         firstBase + twinkle * 0.04F + pitch, leftFirstZ + roll,
         leftSecondBase - twinkle2 * secondAmplitude + pitch, 0.0873F + roll,
         firstBase + twinkle * 0.04F + pitch, rightFirstZ + roll,
         rightSecondBase - twinkle2 * secondAmplitude + pitch, -0.0873F + roll
      );
   }

   public record Pose(float left01X, float left01Z, float left02X, float left02Z,
                      float right01X, float right01Z, float right02X, float right02Z) {
   }
}
