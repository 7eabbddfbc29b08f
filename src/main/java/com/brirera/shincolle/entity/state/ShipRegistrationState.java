/*
 * Tracks whether registration succeeded and spaces out the retry ticks.
 */
package com.brirera.shincolle.entity.state;

import java.util.function.BooleanSupplier;

/** Backs off registration retries, doubling the interval after each attempt. */
public final class ShipRegistrationState {
  private int interval = 16;
  private boolean registered;

  public int interval() {
    return interval;
  }

  public boolean registered() {
    return registered;
  }

  /**
   * Returns whether an attempt ran; force skips both the registered check and the tick schedule.
   * The interval doubles even after a success, capping at 4096 (16, 32, …, 4096).
   */
  public boolean update(int tick, boolean force, BooleanSupplier attempt) {
    if (!force && (registered || tick % interval != 0)) {
      return false;
    }
    if (attempt.getAsBoolean()) {
      registered = true;
    }
    interval = interval >= 4096 ? 4096 : interval * 2;
    return true;
  }
}
