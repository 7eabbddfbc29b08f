/*
 * Picks the face, mouth and blush frame from the expression state, the variant and an animation
 * clock offset per ship. The timed branches choose legacy indices, and pose folds each one into a
 * base index plus a mirror flag. STARE and ANGRY are passed to LegacyExpressions under a model
 * name chosen by variant.
 */
package com.brirera.shincolle.client.model;

import com.brirera.shincolle.entity.state.ShipExpressionState;

/** Classical torso expression state. Legacy face indices 5-9 are horizontal mirrors of 0-4;
 * legacy mouth indices 3-5 are horizontal mirrors of 0-2. */
public record PlayableShipExpressionPose(int face, boolean faceFlipped, int mouth, boolean mouthFlipped, boolean flush) {

   public static PlayableShipExpressionPose calculate(PlayableShipWalkPose.Variant variant, ShipExpressionState expression, int ticks, int shipId) {
      // Shifting shipId by 7 adds a multiple of 128 on a 256-tick loop, so even and odd ship ids
      // run half a cycle apart.
      int timer = Math.floorMod(ticks + (shipId << 7), 256);
      boolean hibiki = variant == PlayableShipWalkPose.Variant.HIBIKI;
      return switch (expression) {
         case NORMAL -> pose(0, hibiki ? 3 : 0, false);
         case BORED -> {
            // BORED uses its own 512-tick loop split near 170 and 340; for example, a boredTimer
            // of 200 selects legacy face 8, which pose turns into face 3 mirrored.
            int boredTimer = Math.floorMod(ticks + (shipId << 7), 512);
            yield boredTimer < 170 ? pose(1, hibiki ? (boredTimer < 80 ? 3 : 0) : (boredTimer < 80 ? 0 : 4), false)
               : boredTimer < 340 ? pose(8, hibiki ? (boredTimer < 250 ? 3 : 0) : (boredTimer < 250 ? 0 : 4), false)
               : pose(0, hibiki ? (boredTimer < 420 ? 3 : 0) : (boredTimer < 420 ? 0 : 4), false);
         }
         case HUNGRY -> pose(4, 2, false);
         case CRY -> timer < 128 ? pose(6, hibiki ? (timer < 64 ? 2 : 1) : (timer < 64 ? 5 : 2), false) : pose(7, 2, false);
         case SHY -> hibiki
            ? pose(0, timer < 150 ? 3 : 2, true)
            : timer < 140 ? pose(0, timer < 80 ? 3 : 2, true) : pose(8, 0, true);
         case HAPPY -> hibiki
            ? (timer < 140 ? pose(3, timer < 80 ? 3 : 4, true) : pose(8, 0, true))
            : timer < 140 ? pose(3, timer < 80 ? 0 : 4, true) : pose(8, 4, true);
         case STARE, ANGRY -> {
            String legacyModel;
            // The switch names every variant, so each one has a legacy model name.
            legacyModel = switch (variant) {
               case AKATSUKI -> "ModelDestroyerAkatsuki";
               case HIBIKI -> "ModelDestroyerHibiki";
               case INAZUMA -> "ModelDestroyerInazuma";
            };
            yield LegacyExpressions.pose(legacyModel, expression, ticks, shipId);
         }
      };
   }

   private static PlayableShipExpressionPose pose(int legacyFace, int legacyMouth, boolean flush) {
      // For example, legacy face 8 becomes face 3 with faceFlipped set, and mouth 4 becomes mouth
      // 1 with mouthFlipped set.
      return new PlayableShipExpressionPose(legacyFace % 5, legacyFace >= 5, legacyMouth % 3, legacyMouth >= 3, flush);
   }
}
