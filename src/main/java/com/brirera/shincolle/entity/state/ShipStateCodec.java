/*
 * Writes a ShipPersistentState into a CompoundTag under fixed key names, and read reverses write
 * field by field. Keys missing on read fall back to 0 or false through CompoundTag's getters,
 * except level and morale, which get explicit defaults. The loaded values then pass through the
 * record constructor, so stored values out of range are clamped again.
 */
package com.brirera.shincolle.entity.state;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class ShipStateCodec {
  public static final String OWNER_TAG = "Owner";
  static final String ORDERED_TO_WAIT_TAG = "OrderedToWait";
  static final String GRUDGE_TAG = "Grudge";
  static final String AMMO_TAG = "Ammo";
  static final String HEAVY_AMMO_TAG = "HeavyAmmo";
  public static final String MARRIED_TAG = "Married";
  public static final String SHIP_LEVEL_TAG = "ShipLevel";
  static final String SHIP_EXPERIENCE_TAG = "ShipExperience";
  static final String MORALE_TAG = "Morale";

  private ShipStateCodec() {}

  public static void write(CompoundTag tag, ShipPersistentState state) {
    // When there is no owner, no key is written, so on read hasUUID is false and the owner comes
    // back empty.
    state.owner().ifPresent(owner -> tag.putUUID(OWNER_TAG, owner));
    tag.putBoolean(ORDERED_TO_WAIT_TAG, state.orderedToWait());
    tag.putInt(GRUDGE_TAG, state.grudge());
    tag.putInt(AMMO_TAG, state.ammo());
    tag.putInt(HEAVY_AMMO_TAG, state.heavyAmmo());
    tag.putBoolean(MARRIED_TAG, state.married());
    tag.putInt(SHIP_LEVEL_TAG, state.shipLevel());
    tag.putInt(SHIP_EXPERIENCE_TAG, state.shipExperience());
    tag.putInt(MORALE_TAG, state.morale());
  }

  public static ShipPersistentState read(CompoundTag tag) {
    Optional<UUID> owner =
        tag.hasUUID(OWNER_TAG) ? Optional.of(tag.getUUID(OWNER_TAG)) : Optional.empty();
    // A missing level defaults to 1 and a missing morale to 3100. Without the contains check,
    // morale would read as 0 and the ship would load EXHAUSTED.
    int shipLevel =
        tag.contains(SHIP_LEVEL_TAG) ? tag.getInt(SHIP_LEVEL_TAG) : 1;
    int morale =
        tag.contains(MORALE_TAG) ? tag.getInt(MORALE_TAG) : ShipMorale.DEFAULT;
    // Negative amounts or a level above 150 that are stored in the tag are corrected here by the
    // record's compact constructor.
    return new ShipPersistentState(
        owner,
        tag.getBoolean(ORDERED_TO_WAIT_TAG),
        tag.getInt(GRUDGE_TAG),
        tag.getInt(AMMO_TAG),
        tag.getInt(HEAVY_AMMO_TAG),
        tag.getBoolean(MARRIED_TAG),
        shipLevel,
        tag.getInt(SHIP_EXPERIENCE_TAG),
        morale);
  }
}
