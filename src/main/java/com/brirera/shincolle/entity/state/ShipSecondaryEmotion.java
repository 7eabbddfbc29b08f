package com.brirera.shincolle.entity.state;

import java.util.function.IntUnaryOperator;

/** Secondary-emotion state machine. */
public final class ShipSecondaryEmotion {
  public static final int NORMAL = 0;
  public static final int BORED = 4;

  private ShipSecondaryEmotion() {}

  /**
   * @param roll returns a value in [0, bound) for the given bound.
   */
  public static int update(
      int current, boolean atago, boolean hostile, boolean noFuel, float healthRatio, IntUnaryOperator roll) {
    // Both of these checks come before the atago reset, so a ship with no fuel or below 35% health
    // keeps its emotion even then.
    if (noFuel || healthRatio < 0.35f) return current;
    if (atago) return NORMAL;
    // A hostile ship that is not NORMAL rolls with bound 2, a 1-in-2 chance to flip back.
    // Otherwise the chance is 1 in 3.
    int dice = roll.applyAsInt(hostile && current != NORMAL ? 2 : 3);
    // A roll of 0 toggles between normal and bored.
    return dice == 0 ? (current == NORMAL ? BORED : NORMAL) : current;
  }

  public static boolean atagoAmbient(int shipClassId, boolean hostile, String soundId) {
    return shipClassId == 58
        && !hostile
        && "shincolle:ship.idle.60".equals(soundId);
  }
}
