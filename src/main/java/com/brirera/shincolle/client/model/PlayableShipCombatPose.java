/*
 * Supplies the attack pose numbers for the classical torso and arms. showsRangedPose decides from
 * a tick count whether the held ranged pose applies, and ranged returns fixed torso, arm and leg
 * angles for each variant. syncedMeleeProgress turns the last twelve ticks of a melee countdown
 * into a 0-1 progress, which swing maps to rotation deltas.
 */
package com.brirera.shincolle.client.model;

/** Pose geometry for ranged and melee attacks of the classical torso and arms. */
public final class PlayableShipCombatPose {
   public static final int RANGED_POSE_THRESHOLD_TICKS = 30;
   private static final float DEG_TO_RAD = (float)(Math.PI / 180.0D);

   private PlayableShipCombatPose() {
   }

   /**
    * True only for counts 31 through 50; a count of exactly 30 is excluded by the strict
    * comparison.
    */
   public static boolean showsRangedPose(int remainingOrElapsedViewTicks) {
      return remainingOrElapsedViewTicks <= 50
         && remainingOrElapsedViewTicks > RANGED_POSE_THRESHOLD_TICKS;
   }

   public static RangedPose ranged(PlayableShipWalkPose.Variant variant) {
      if (variant == PlayableShipWalkPose.Variant.INAZUMA) {
         return new RangedPose(
            0.5F, -0.3F,
            -0.8F, 0.4712F, -0.3142F, -0.9425F, 0.0F,
            -0.8F, -0.4712F, 0.3142F, -0.9425F, 0.0F,
            -0.15F
         );
      }
      // AKATSUKI and HIBIKI share this pose; its NaN body values make changesBody false, so the
      // body keeps its current angles.
      return new RangedPose(
         Float.NaN, Float.NaN,
         -1.55F, 0.3F, 0.0F, 0.0F, 0.7F,
         -1.7F, -0.1F, 1.5F, 0.0F, 0.0F,
         0.0F
      );
   }

   public static float syncedMeleeProgress(int remainingTicks) {
      // Progress rises linearly over the final 12 ticks: 12 remaining gives 0, 6 gives 0.5 and 1
      // gives about 0.917, while zero, negative or larger counts give 0.
      return remainingTicks > 0 && remainingTicks <= 12
         ? 1.0F - remainingTicks / 12.0F
         : 0.0F;
   }

   public static SwingDelta swing(float progress) {
      // The negated comparison also sends NaN to the zero delta, because NaN > 0 is false.
      if (!(progress > 0.0F)) {
         return new SwingDelta(0.0F, 0.0F, 0.0F);
      }
      float bounded = Math.min(progress, 1.0F);
      // Squaring delays the back swing, which peaks at a progress of about 0.707, while the
      // square-root term peaks at 0.25.
      float backSwing = (float) Math.sin(bounded * bounded * Math.PI);
      float liftAndChop = (float) Math.sin(Math.sqrt(bounded) * Math.PI);
      return new SwingDelta(
         -liftAndChop * 80.0F * DEG_TO_RAD,
         -backSwing * 20.0F * DEG_TO_RAD + 0.2F,
         -liftAndChop * 20.0F * DEG_TO_RAD
      );
   }

   public record RangedPose(float bodyX, float buttX,
                            float leftArmX, float leftArmY, float leftArmZ, float leftLowerArmX, float leftLowerArmZ,
                            float rightArmX, float rightArmY, float rightArmZ, float rightLowerArmX, float rightLowerArmZ,
                            float legXDelta) {
      /** Body values are NaN when the pose leaves the body untouched. */
      public boolean changesBody() {
         // Both values must be finite, so a single NaN leaves the body unchanged.
         return Float.isFinite(this.bodyX) && Float.isFinite(this.buttX);
      }
   }

   public record SwingDelta(float xRot, float yRot, float zRot) {
   }
}
