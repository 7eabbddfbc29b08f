package com.brirera.shincolle.entity.supply;

import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.init.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Grudge replenishment from cargo and hand-feeding amounts. */
public final class GrudgeSupply {
  public static final int PER_ITEM = 300;
  public static final int ITEMS_PER_BLOCK = 9;

  private GrudgeSupply() {}

  /**
   * Takes one grudge item from cargo, otherwise one grudge block.
   *
   * @return fuel delta; zero means no supported item exists in cargo.
   */
  public static int replenish(PlayableShipEntity ship) {
    int ease = ShipRuntimeConfig.easyMode() ? 10 : 1;
    // A single item is preferred over a block. Raw fuel is 300 per item and 2700 per block, or
    // 3000 and 27000 in easy mode, before the ship multiplier.
    if (takeOne(ship, ModItems.GRUDGE.get())) return scaledAmount(ship, PER_ITEM * ease);
    if (takeOne(ship, ModItems.GRUDGE_BLOCK.get())) {
      return scaledAmount(ship, PER_ITEM * ITEMS_PER_BLOCK * ease);
    }
    return 0;
  }

  /** Random grudge amount for hand feeding. */
  public static int handFeedAmount(PlayableShipEntity ship) {
    // The raw amount is 300..799 before the multiplier.
    return scaledAmount(ship, PER_ITEM + ship.getRandom().nextInt(500));
  }

  public static int scaledAmount(PlayableShipEntity ship, int rawAmount) {
    // The cast truncates toward zero, and a negative product is floored at 0.
    return Math.max(0, (int) (rawAmount * ship.grudgeSupplyMultiplier()));
  }

  private static boolean takeOne(PlayableShipEntity ship, Item item) {
    for (int slot = 0; slot < ship.cargo().getSlots(); slot++) {
      ItemStack stack = ship.cargo().getStackInSlot(slot);
      if (stack.is(item) && !stack.isEmpty()) {
        stack.shrink(1);
        // The shrunk stack is written back so the inventory records the change. Only the first
        // matching slot is used.
        ship.cargo().setStackInSlot(slot, stack.isEmpty() ? ItemStack.EMPTY : stack);
        return true;
      }
    }
    return false;
  }
}
