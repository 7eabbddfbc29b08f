package com.brirera.shincolle.client.model;

/** Calculates the small, procedural rigging poses shared by original playable ships, driven by the
 * same animation clock as locomotion. */
public record PlayableShipRiggingMotion(float rearRigZ, float centerTurretY, float sideCannonX) {

   /** @param ageInTicks Minecraft animation age (`tickCount + partialTick`) */
   public static PlayableShipRiggingMotion calculate(float limbSwing, float ageInTicks, float headXRot, float headYRot) {
      // Same clock as the secondary and hair motion, so rigging stays in phase with them. One
      // cycle takes about 78.5 ticks when standing.
      float twinkle = (float) Math.cos(ageInTicks * 0.08F + limbSwing * 0.25F);
      return new PlayableShipRiggingMotion(
         twinkle * 0.2F - 1.5708F,
         0.5F + headYRot * 0.5F,
         Math.min(-0.2F + headXRot, 0.0F)
      );
   }
}
