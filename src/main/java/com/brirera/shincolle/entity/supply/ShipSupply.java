/*
 * Keeps a ship's light and heavy ammo pools stocked from its cargo. consume and topUp read the
 * pool through the ship's getters. When the pool runs short they call resupply, which removes one
 * round item, or failing that one container item, from the first matching cargo slot. The raw
 * amount is multiplied by ten in easy mode and by the ship's ammo multiplier, then added to the
 * pool with an ammunition emote. Each call takes at most one cargo item.
 */
package com.brirera.shincolle.entity.supply;

import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.interaction.ShipEmoteReactions;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.inventory.ShipCargoInventory;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Ammunition consumption and replenishment from cargo. */
public final class ShipSupply {
  public static final int LIGHT_AMMO_PER_ROUND = 30;
  public static final int HEAVY_AMMO_PER_ROUND = 15;
  public static final int ROUNDS_PER_CONTAINER = 9;

  public enum Kind {
    LIGHT(LIGHT_AMMO_PER_ROUND),
    HEAVY(HEAVY_AMMO_PER_ROUND);

    private final int perRound;

    Kind(int perRound) {
      this.perRound = perRound;
    }

    public int perRound() {
      return perRound;
    }

    public Item round() {
      return this == LIGHT ? ModItems.AMMO.get() : ModItems.HEAVY_AMMO.get();
    }

    public Item container() {
      return this == LIGHT
          ? ModItems.AMMO_CONTAINER.get()
          : ModItems.HEAVY_AMMO_CONTAINER.get();
    }
  }

  private ShipSupply() {}

  /** Consumes ammo, refilling from cargo when the pool runs low. */
  public static boolean consume(PlayableShipEntity ship, Kind kind, int rounds) {
    // A non-positive request succeeds without touching the pool or cargo.
    if (rounds <= 0) return true;
    int stored = pool(ship, kind);
    // The refill runs when the pool is at or below the request, so a shot that would leave exactly
    // zero still pulls one cargo item first.
    if (stored <= rounds) {
      int refill = resupply(ship, kind);
      if (refill > 0) {
        stored += refill;
        setPool(ship, kind, stored);
        ShipEmoteReactions.ammunition(ship, true);
      }
    }
    // Example: a light pool of 10, a request of 30 and one round in cargo gives 10+30=40, leaving
    // 10. With empty cargo the call fails and the pool stays unchanged.
    if (stored < rounds) {
      ShipEmoteReactions.ammunition(ship, false);
      return false;
    }
    setPool(ship, kind, stored - rounds);
    return true;
  }

  /** Refills from cargo when the pool holds less than one shot. */
  public static void topUp(PlayableShipEntity ship, Kind kind, int perShot) {
    // Unlike consume, the refill here starts only when the pool is strictly below one shot.
    if (pool(ship, kind) >= perShot) return;
    int refill = resupply(ship, kind);
    if (refill <= 0) return;
    setPool(ship, kind, pool(ship, kind) + refill);
    ShipEmoteReactions.ammunition(ship, true);
  }

  public static int resupply(PlayableShipEntity ship, Kind kind) {
    int ease = ShipRuntimeConfig.easyMode() ? 10 : 1;
    // Single rounds are used before containers. With easy mode off and a multiplier of 1, a light
    // round gives 30 and a light container gives 270.
    if (takeOne(ship, kind.round())) return scaledAmount(ship, kind.perRound() * ease);
    if (takeOne(ship, kind.container())) {
      return scaledAmount(ship, kind.perRound() * ROUNDS_PER_CONTAINER * ease);
    }
    return 0;
  }

  public static int scaledAmount(PlayableShipEntity ship, int rawAmount) {
    // The cast truncates toward zero, and the result is floored at 0, so a multiplier of zero or
    // below adds nothing.
    return Math.max(0, (int) (rawAmount * ship.ammoSupplyMultiplier()));
  }

  private static boolean takeOne(PlayableShipEntity ship, Item item) {
    ShipCargoInventory cargo = ship.cargo();
    for (int slot = 0; slot < cargo.getSlots(); slot++) {
      ItemStack stack = cargo.getStackInSlot(slot);
      if (stack.is(item) && !stack.isEmpty()) {
        stack.shrink(1);
        // Writes the shrunk stack back into the slot and stores EMPTY in its place once the count
        // reaches zero.
        cargo.setStackInSlot(slot, stack.isEmpty() ? ItemStack.EMPTY : stack);
        return true;
      }
    }
    return false;
  }

  public static int available(PlayableShipEntity ship, Kind kind) {
    return pool(ship, kind);
  }

  /** Random ammo amount for hand feeding; a container is worth nine rounds. */
  public static int handFeedAmount(PlayableShipEntity ship, Kind kind, boolean container) {
    int raw = (kind == Kind.LIGHT ? LIGHT_AMMO_PER_ROUND : HEAVY_AMMO_PER_ROUND);
    if (container) raw *= ROUNDS_PER_CONTAINER;
    // The spread is a third of the raw amount, but at least 1 so the nextInt bound stays positive.
    // A light round gives 30 plus 0..9, and a light container gives 270 plus 0..89, before
    // scaling.
    int spread = Math.max(1, raw / 3);
    return scaledAmount(ship, raw + ship.getRandom().nextInt(spread));
  }

  private static int pool(PlayableShipEntity ship, Kind kind) {
    return kind == Kind.LIGHT ? ship.getAmmo() : ship.getHeavyAmmo();
  }

  /**
   * Any kind other than LIGHT writes the heavy pool.
   */
  private static void setPool(PlayableShipEntity ship, Kind kind, int value) {
    if (kind == Kind.LIGHT) ship.setAmmo(value);
    else ship.setHeavyAmmo(value);
  }
}
