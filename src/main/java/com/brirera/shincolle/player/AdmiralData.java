/*
 * Holds one player's admiral state and writes it to and from one NBT compound. The state is a
 * stable id, a marriage counter, a boss cooldown in ticks, the fleet roster, a set of discovered
 * ship ids and ring flight flags. Each path that adds discoveries passes through discoverShip, so
 * only ids listed in DeskBookCatalog are stored. copyFrom carries over the id, marriages,
 * cooldown, roster and discoveries, but not the ring flight fields or lastRingState.
 */
package com.brirera.shincolle.player;

import com.brirera.shincolle.menu.DeskBookCatalog;
import com.brirera.shincolle.network.RingStateMessage;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.neoforged.neoforge.common.util.INBTSerializable;

public final class AdmiralData implements INBTSerializable<CompoundTag> {
  static final String ADMIRAL_ID_TAG = "AdmiralId";
  static final String MARRIAGE_COUNT_TAG = "MarriageCount";
  static final String FLEET_ROSTER_TAG = "FleetRoster";
  static final String BOSS_COOLDOWN_TAG = "BossCooldown";
  private UUID admiralId;
  private int marriageCount;
  RingStateMessage lastRingState;
  boolean ringFlight;
  boolean previousMayfly;
  boolean previousFlying;
  /**
   * This default is kept when loaded NBT has no BossCooldown entry, and setBossCooldown stores any
   * value without clamping.
   */
  private int bossCooldown = 4800;
  private final AdmiralFleetRoster fleetRoster = new AdmiralFleetRoster();
  private final Set<String> discoveredShips = new HashSet<>();

  public Set<String> discoveredShips() {
      return Set.copyOf(discoveredShips);
  }

  public boolean hasDiscoveredShip(String id) {
      return discoveredShips.contains(id);
  }

  public boolean discoverShip(String id) {
      // Returns true only for a catalog id that is not yet present; unknown ids and repeats leave
      // the set unchanged and return false.
      return (DeskBookCatalog.ABYSSAL_SHIPS.contains(id) || DeskBookCatalog.FLEET_SHIPS.contains(id))
              && discoveredShips.add(id);
  }

  public void replaceDiscoveredShips(Collection<String> ids) {
      // The snapshot is taken before clearing because ids may be this very set (copyFrom with
      // source == this), which clear would otherwise empty first.
      Set<String> snapshot = Set.copyOf(ids);
      discoveredShips.clear();
      snapshot.forEach(this::discoverShip);
  }


  public AdmiralData(UUID admiralId) {
    this.admiralId = Objects.requireNonNull(admiralId, "admiralId");
  }

  public UUID admiralId() {
    return admiralId;
  }

  public int marriageCount() {
    return marriageCount;
  }

  public void syncMarriageCount(int count) {
    marriageCount = Math.max(0, count);
  }

  public int bossCooldown() { return bossCooldown; }
  public void setBossCooldown(int ticks) { this.bossCooldown = ticks; }

  public AdmiralFleetRoster fleetRoster() { return fleetRoster; }

  public void registerMarriage() {
    // Saturates at Integer.MAX_VALUE instead of wrapping to a negative count.
    if (marriageCount < Integer.MAX_VALUE) {
      marriageCount++;
    }
  }

  public void copyFrom(AdmiralData source) {
    admiralId = Objects.requireNonNull(source, "source").admiralId;
    marriageCount = source.marriageCount;
    bossCooldown = source.bossCooldown;
    fleetRoster.copyFrom(source.fleetRoster);
    replaceDiscoveredShips(source.discoveredShips);
  }

  @Override
  public CompoundTag serializeNBT(HolderLookup.Provider provider) {
    return serializeNBT();
  }

  public CompoundTag serializeNBT() {
    CompoundTag tag = new CompoundTag();
    tag.putUUID(ADMIRAL_ID_TAG, admiralId);
    tag.putInt(MARRIAGE_COUNT_TAG, marriageCount);
    tag.putBoolean("RingFlight", ringFlight);
    tag.putBoolean("RingPreviousMayfly", previousMayfly);
    tag.putBoolean("RingPreviousFlying", previousFlying);
    tag.putInt(BOSS_COOLDOWN_TAG, bossCooldown);
    tag.put(FLEET_ROSTER_TAG, fleetRoster.save());
    ListTag discoveries = new ListTag();
    // Sorting makes the same set always write the same list order.
    discoveredShips.stream().sorted().forEach(id -> discoveries.add(StringTag.valueOf(id)));
    tag.put("DiscoveredShips", discoveries);
    return tag;
  }

  @Override
  public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
    deserializeNBT(tag);
  }

  public void deserializeNBT(CompoundTag tag) {
    // Without a stored id, the current one is kept, such as the random id from the attachment
    // factory.
    if (tag.hasUUID(ADMIRAL_ID_TAG)) {
      admiralId = tag.getUUID(ADMIRAL_ID_TAG);
    }
    marriageCount = Math.max(0, tag.getInt(MARRIAGE_COUNT_TAG));
    ringFlight = tag.getBoolean("RingFlight");
    previousMayfly = tag.getBoolean("RingPreviousMayfly");
    previousFlying = tag.getBoolean("RingPreviousFlying");
    if (tag.contains(BOSS_COOLDOWN_TAG)) {
      bossCooldown = tag.getInt(BOSS_COOLDOWN_TAG);
    }
    // A missing roster compound reads as empty, so every fleet loads with default formation, name,
    // selection and members.
    fleetRoster.load(tag.getCompound(FLEET_ROSTER_TAG));
    discoveredShips.clear();
    ListTag discoveries = tag.getList("DiscoveredShips", 8);
    // Each stored id is checked against the catalog again, so ids no longer listed are dropped on
    // load.
    for (int i = 0; i < discoveries.size(); i++) {
      discoverShip(discoveries.getString(i));
    }
  }
}
