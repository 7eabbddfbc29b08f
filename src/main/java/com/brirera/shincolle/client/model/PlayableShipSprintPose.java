/*
 * Supplies the sprint overrides for head, body, skirt, arms and legs. shouldApply decides when
 * they are used, and calculate returns the values for each variant; only INAZUMA's arms move over
 * time.
 */
package com.brirera.shincolle.client.model;

public final class PlayableShipSprintPose {
   private PlayableShipSprintPose() {
   }

   public static boolean shouldApply(boolean sprinting, float limbSwingAmount) {
      // Fast walking also counts once limbSwingAmount exceeds 0.95.
      return sprinting || limbSwingAmount > 0.95F;
   }

   public static Pose calculate(PlayableShipWalkPose.Variant variant, float ageInTicks) {
      if (variant == PlayableShipWalkPose.Variant.INAZUMA) {
         float motion = (float) Math.cos(ageInTicks * 0.8F) * 0.6F;
         // The arm X values use this sine with opposite signs, so the arms swing in antiphase,
         // while the cosine shifts both Z values together.
         float bodyAngleX = (float) Math.sin(ageInTicks * 0.8F) * -0.5F;
         return new Pose(
            -0.25F, 0.1F, -0.1F, -0.1885F,
            bodyAngleX, -1.9F + motion, -bodyAngleX, 1.9F + motion, -0.2F
         );
      }
      if (variant == PlayableShipWalkPose.Variant.AKATSUKI) {
         return new Pose(-0.25F, 0.1F, -0.1F, -0.1885F, -3.6F, 0.87F, -3.6F, -0.87F, -0.2F);
      }
      // HIBIKI is the only variant that reaches this static pose.
      return new Pose(-0.25F, 0.1F, -0.1F, -0.1885F, 0.35F, -0.5F, 0.35F, 0.5F, -0.2F);
   }

   public record Pose(float headXDelta, float bodyX, float skirt01X, float skirt02X,
                      float leftArmX, float leftArmZ, float rightArmX, float rightArmZ, float legXDelta) {
   }
}
