package com.brirera.shincolle.client.model;

/** Calculates subtle cosmetic motion of playable ships: the floating offset in water and the
 * ahoge sway. */
public record PlayableShipSecondaryMotion(float modelY, float ahogeY) {
   /** @param ageInTicks Minecraft's standard animation age: the entity tick clock plus the render
    *                    partial-tick */
   public static PlayableShipSecondaryMotion calculate(PlayableShipWalkPose.Variant variant, float limbSwing, float ageInTicks, boolean submerged) {
      // Must match the rigging and hair clock formula, or the float and sway drift out of phase.
      float twinkle = (float) Math.cos(ageInTicks * 0.08F + limbSwing * 0.25F);
      // When submerged the offset swings between -0.025 and 0.075; out of water it is always 0.
      float depth = submerged ? 0.025F + twinkle * 0.05F : 0.0F;
      float baseAhoge = switch (variant) {
         case INAZUMA -> 1.0472F;
         case HIBIKI -> 1.2F;
         case AKATSUKI -> 1.0F;
      };
      return new PlayableShipSecondaryMotion(depth, baseAhoge + twinkle * 0.2F);
   }
}
