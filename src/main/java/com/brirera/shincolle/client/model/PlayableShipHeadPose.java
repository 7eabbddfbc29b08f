package com.brirera.shincolle.client.model;

/** Converts look angles in degrees into the playable model's neck rotation. */
public record PlayableShipHeadPose(float xRot, float yRot) {
   static final float BASE_X_ROT = 0.11F;
   static final float PITCH_SCALE = 0.014F;
   static final float YAW_SCALE = 0.01F;

   public static PlayableShipHeadPose fromLookDegrees(float netHeadYawDegrees, float xRotDegrees) {
      // Pitch 10° and yaw 30° give xRot 0.11 + 0.14 = 0.25 and yRot 0.3.
      return new PlayableShipHeadPose(
         BASE_X_ROT + xRotDegrees * PITCH_SCALE,
         netHeadYawDegrees * YAW_SCALE
      );
   }
}
