/*
 * Clamps morale to 0..16000, sorts it into five states by threshold, turns the state into an
 * attack multiplier and steps morale once per update. Every public method clamps its input first,
 * so values out of range act like the nearest bound.
 */
package com.brirera.shincolle.entity.state;

/** Morale range (0-16000) and state rules. */
public final class ShipMorale {
  public static final int MINIMUM = 0;
  public static final int MAXIMUM = 16_000;
  public static final int DEFAULT = 3_100;
  public static final int EXHAUSTED_UPPER_BOUND = 900;
  public static final int TIRED_UPPER_BOUND = 2_100;
  public static final int HAPPY_LOWER_BOUND = 3_900;
  public static final int EXCITED_LOWER_BOUND = 5_100;

  private ShipMorale() {}

  public static int clamp(int value) {
    return Math.max(MINIMUM, Math.min(MAXIMUM, value));
  }

  /**
   * High states are tested first with strict >, low ones with <=, so exactly 5100 is HAPPY,
   * exactly 3900 is NORMAL, 900 is EXHAUSTED and 2100 is TIRED.
   */
  public static State state(int value) {
    int clamped = clamp(value);
    if (clamped > EXCITED_LOWER_BOUND) return State.EXCITED;
    if (clamped > HAPPY_LOWER_BOUND) return State.HAPPY;
    if (clamped <= EXHAUSTED_UPPER_BOUND) return State.EXHAUSTED;
    if (clamped <= TIRED_UPPER_BOUND) return State.TIRED;
    return State.NORMAL;
  }

  public static double attackMultiplier(int value) {
    return switch (state(value)) {
      case EXCITED -> 1.25D;
      case HAPPY -> 1.10D;
      case NORMAL -> 1.00D;
      case TIRED -> 0.90D;
      case EXHAUSTED -> 0.75D;
    };
  }

  /**
   * Outside combat, morale below 3100 rises by 40 and morale above 3900 falls by 10, so it drifts
   * into 3100..3900. In combat the loss depends on the band: 11, 7, 5, then 11 again at 3900 and
   * above.
   */
  public static int update(int value, boolean combat) {
    int clamped = clamp(value);
    if (!combat) {
      if (clamped < DEFAULT) return clamp(clamped + 40);
      if (clamped > HAPPY_LOWER_BOUND) return clamp(clamped - 10);
      return clamped;
    }
    // These bounds use <, unlike the <= in state(), so a value of exactly 900 loses 7 here rather
    // than 11.
    if (clamped < EXHAUSTED_UPPER_BOUND) return clamp(clamped - 11);
    if (clamped < TIRED_UPPER_BOUND) return clamp(clamped - 7);
    if (clamped < HAPPY_LOWER_BOUND) return clamp(clamped - 5);
    return clamp(clamped - 11);
  }

  public enum State {
    EXCITED,
    HAPPY,
    NORMAL,
    TIRED,
    EXHAUSTED
  }
}
