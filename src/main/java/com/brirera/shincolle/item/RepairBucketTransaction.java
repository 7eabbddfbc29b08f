/*
 * Applies a repair bucket to a ship, either from a player's hand or from the ship's own cargo.
 * Hand use checks ownership, item type and health in that order and reports the first failure as a
 * Result. Cargo use heals only when ShipUpkeep says the ship wants a bucket. Both paths heal via
 * ShipUpkeep amounts and give carriers one aircraft back.
 */
package com.brirera.shincolle.item;

import com.brirera.shincolle.entity.CarrierShipEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.supply.ShipUpkeep;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Owner repair-bucket transaction shared by hand use and automatic repair. */
public final class RepairBucketTransaction {
    /**
     * Outcome of a hand repair; only SUCCESS changes the ship or the bucket.
     */
    public enum Result {
        SUCCESS,
        NOT_OWNER,
        FULL_HEALTH,
        INVALID_ITEM
    }

    private RepairBucketTransaction() {
    }

    public static Result repair(PlayableShipEntity ship, Player player, ItemStack bucket) {
        // A ship with no owner is treated as not owned, so its result is NOT_OWNER.
        if (ship.getOwnerUUID() == null || !ship.getOwnerUUID().equals(player.getUUID())) {
            return Result.NOT_OWNER;
        }
        if (!(bucket.getItem() instanceof RepairBucketItem)) {
            return Result.INVALID_ITEM;
        }
        // Checked after ownership and item type, so a full-health ship owned by someone else still
        // reports NOT_OWNER.
        if (ship.getHealth() >= ship.getMaxHealth()) {
            return Result.FULL_HEALTH;
        }

        // The heal amount depends on max health and on whether the ship is a carrier; carriers
        // also get one aircraft restored.
        ship.heal(ShipUpkeep.handBucketHeal(ship.getMaxHealth(), ship instanceof CarrierShipEntity));
        if (ship instanceof CarrierShipEntity carrier) {
            carrier.aircraft().restore(1);
        }
        // Creative players keep their bucket.
        if (!player.getAbilities().instabuild) {
            bucket.shrink(1);
        }
        return Result.SUCCESS;
    }

    /** Uses one repair bucket from the ship's cargo when the ship wants a repair. */
    public static boolean repairFromCargo(PlayableShipEntity ship) {
        // Below the threshold from wantsBucket, no bucket is used and false is returned.
        if (!ShipUpkeep.wantsBucket(ship.getHealth(), ship.getMaxHealth())) {
            return false;
        }
        for (int slot = 0; slot < ship.cargo().getSlots(); slot++) {
            ItemStack bucket = ship.cargo().getStackInSlot(slot);
            if (!(bucket.getItem() instanceof RepairBucketItem) || bucket.isEmpty()) {
                continue;
            }
            // The shrunk stack is written back, and an emptied one is stored as ItemStack.EMPTY.
            bucket.shrink(1);
            ship.cargo().setStackInSlot(slot, bucket.isEmpty() ? ItemStack.EMPTY : bucket);
            ship.heal(ShipUpkeep.autoBucketHeal(ship.getMaxHealth()));
            if (ship instanceof CarrierShipEntity carrier) {
                carrier.aircraft().restore(1);
            }
            // At most one bucket is used per call: the first one found in slot order.
            return true;
        }
        return false;
    }
}
