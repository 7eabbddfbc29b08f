/*
 * Stores nine fleets of six slots each. Each slot holds a ship UUID (null when empty) and a
 * selection flag, each fleet has a formation number and a display name, and one fleet is the
 * selected fleet. Every accessor bounds-checks its fleet and slot and ignores out-of-range input
 * or returns a default for it. save packs everything into an NBT compound with one sub-compound
 * per fleet. load reads it back through the same clamping setters, and copyFrom reuses both to
 * fill this roster from another.
 */
package com.brirera.shincolle.player;

import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class AdmiralFleetRoster {
  public static final int FLEET_COUNT = 9;
  public static final int SLOTS_PER_FLEET = 6;
  public static final int MAX_NAME_LENGTH = 250;
  private static final String SELECTED_FLEET_TAG = "SelectedFleet";

  private final UUID[][] members = new UUID[FLEET_COUNT][SLOTS_PER_FLEET];
  private final int[] formations = new int[FLEET_COUNT];
  private final boolean[][] selected = new boolean[FLEET_COUNT][SLOTS_PER_FLEET];
  private final String[] names = new String[FLEET_COUNT];
  private int selectedFleet;

  public AdmiralFleetRoster() {
    Arrays.fill(names, "");
  }

  public int selectedFleet() {
    return selectedFleet;
  }

  public void selectFleet(int fleet) {
    // Clamps into 0..8, so 12 becomes 8 and -3 becomes 0.
    selectedFleet = Math.max(0, Math.min(FLEET_COUNT - 1, fleet));
  }

  public Optional<UUID> member(int fleet, int slot) {
    return valid(fleet, slot) ? Optional.ofNullable(members[fleet][slot]) : Optional.empty();
  }


  public Optional<Integer> slotOf(int fleet, UUID shipId) {
    if (fleet < 0 || fleet >= FLEET_COUNT || shipId == null) {
      return Optional.empty();
    }
    // Returns the first matching slot, because plain assign can place one ship in several slots.
    for (int slot = 0; slot < SLOTS_PER_FLEET; slot++) {
      if (shipId.equals(members[fleet][slot])) {
        return Optional.of(slot);
      }
    }
    return Optional.empty();
  }


  public boolean assign(int fleet, int slot, UUID shipId) {
    if (!valid(fleet, slot) || shipId == null) {
      return false;
    }
    // Overwrites any occupant and keeps the slot's selection flag; the ship may also stay in other
    // slots.
    members[fleet][slot] = shipId;
    return true;
  }

  public boolean assignUnique(int fleet, int slot, UUID shipId) {
    if (!valid(fleet, slot) || shipId == null) {
      return false;
    }
    // Removing the ship from every slot first keeps it in at most one place and moves it if it was
    // already on the roster.
    clear(shipId);
    members[fleet][slot] = shipId;
    return true;
  }

  public void clear(int fleet, int slot) {
    if (valid(fleet, slot)) {
      members[fleet][slot] = null;
      selected[fleet][slot] = false;
    }
  }

  public boolean isSelected(int fleet, int slot) {
    // A flag on an empty slot is ignored, since setSelected stores flags without checking for a
    // member.
    return valid(fleet, slot) && selected[fleet][slot] && members[fleet][slot] != null;
  }

  public void setSelected(int fleet, int slot, boolean value) {
    if (valid(fleet, slot)) selected[fleet][slot] = value;
  }

  public void clearSelection(int fleet) {
    if (fleet >= 0 && fleet < FLEET_COUNT) Arrays.fill(selected[fleet], false);
  }

  public boolean clear(UUID shipId) {
    if (shipId == null) return false;
    boolean changed = false;
    for (int fleet = 0; fleet < FLEET_COUNT; fleet++) {
      for (int slot = 0; slot < SLOTS_PER_FLEET; slot++) {
        if (shipId.equals(members[fleet][slot])) {
          members[fleet][slot] = null;
          selected[fleet][slot] = false;
          changed = true;
        }
      }
    }
    return changed;
  }

  public boolean contains(UUID shipId) {
    if (shipId == null) return false;
    for (UUID[] fleet : members) for (UUID member : fleet) if (shipId.equals(member)) return true;
    return false;
  }

  public static boolean isValidSlot(int fleet, int slot) {
    return valid(fleet, slot);
  }

  public int formation(int fleet) {
    return fleet >= 0 && fleet < FLEET_COUNT ? formations[fleet] : 0;
  }

  public void setFormation(int fleet, int formation) {
    // Clamps to 0..5, the range FleetFormationLayout and FleetFormationModifiers handle, so 7
    // becomes 5.
    if (fleet >= 0 && fleet < FLEET_COUNT) formations[fleet] = Math.max(0, Math.min(5, formation));
  }

  public String name(int fleet) {
    return fleet >= 0 && fleet < FLEET_COUNT ? names[fleet] : "";
  }

  public void setName(int fleet, String name) {
    if (fleet < 0 || fleet >= FLEET_COUNT) return;
    var safe = new StringBuilder();
    if (name != null)
      for (int i = 0; i < name.length() && safe.length() < MAX_NAME_LENGTH; i++) {
        char character = name.charAt(i);
        if (!Character.isISOControl(character)) safe.append(character);
      }
    names[fleet] = safe.toString();
  }

  public CompoundTag save() {
    CompoundTag tag = new CompoundTag();
    tag.putInt(SELECTED_FLEET_TAG, selectedFleet);
    for (int fleet = 0; fleet < FLEET_COUNT; fleet++) {
      CompoundTag fleetTag = new CompoundTag();
      fleetTag.putInt("Formation", formations[fleet]);
      fleetTag.putString("Name", names[fleet]);
      int mask = 0;
      for (int slot = 0; slot < SLOTS_PER_FLEET; slot++)
        if (selected[fleet][slot]) mask |= 1 << slot;
      fleetTag.putInt("Selected", mask);
      // Empty slots write no Member key, which load reads back as null.
      for (int slot = 0; slot < SLOTS_PER_FLEET; slot++)
        if (members[fleet][slot] != null)
          fleetTag.putUUID("Member" + slot, members[fleet][slot]);
      tag.put("Fleet" + fleet, fleetTag);
    }
    return tag;
  }

  public void load(CompoundTag tag) {
    // Missing keys read as 0, an empty compound or an empty string, so an empty tag resets every
    // fleet; values pass through the setters and are clamped again.
    selectFleet(tag.getInt(SELECTED_FLEET_TAG));
    for (int fleet = 0; fleet < FLEET_COUNT; fleet++) {
      CompoundTag fleetTag = tag.getCompound("Fleet" + fleet);
      setFormation(fleet, fleetTag.getInt("Formation"));
      setName(fleet, fleetTag.getString("Name"));
      int mask = fleetTag.getInt("Selected");
      for (int slot = 0; slot < SLOTS_PER_FLEET; slot++) selected[fleet][slot] = (mask & (1 << slot)) != 0;
      for (int slot = 0; slot < SLOTS_PER_FLEET; slot++)
        members[fleet][slot] =
            fleetTag.hasUUID("Member" + slot) ? fleetTag.getUUID("Member" + slot) : null;
    }
  }

  public void copyFrom(AdmiralFleetRoster source) {
    // The NBT round trip writes the source's contents into this roster's own arrays rather than
    // sharing the source's arrays.
    load(source.save());
  }

  private static boolean valid(int fleet, int slot) {
    return fleet >= 0 && fleet < FLEET_COUNT && slot >= 0 && slot < SLOTS_PER_FLEET;
  }
}
