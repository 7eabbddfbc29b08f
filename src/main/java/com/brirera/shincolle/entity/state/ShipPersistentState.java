/*
 * Immutable snapshot of a ship's saved fields. The compact constructor normalizes every input: a
 * null owner becomes empty, counters are kept non-negative, level is held to 1..150 and morale is
 * clamped.
 */
package com.brirera.shincolle.entity.state;

import java.util.Optional;
import java.util.UUID;

public record ShipPersistentState(
    Optional<UUID> owner,
    boolean orderedToWait,
    int grudge,
    int ammo,
    int heavyAmmo,
    boolean married,
    int shipLevel,
    int shipExperience,
    int morale) {

  public ShipPersistentState {
    owner = owner == null ? Optional.empty() : owner;
    grudge = Math.max(0, grudge);
    ammo = Math.max(0, ammo);
    heavyAmmo = Math.max(0, heavyAmmo);
    shipLevel = Math.max(1, Math.min(150, shipLevel));
    shipExperience = Math.max(0, shipExperience);
    morale = ShipMorale.clamp(morale);
  }

  /**
   * A fresh ship has no owner, level 1 and morale 3100, with every other field zero or false.
   */
  public static ShipPersistentState empty() {
    return new ShipPersistentState(
        Optional.empty(), false, 0, 0, 0, false, 1, 0, ShipMorale.DEFAULT);
  }
}
