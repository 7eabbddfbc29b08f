package com.brirera.shincolle.item;

import com.brirera.shincolle.init.ModItems;

import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** Repair Goddess cargo transactions. */
public final class RepairGoddessTransaction {
    private RepairGoddessTransaction() {
    }

    /** Consumes one goddess unit and leaves all non-goddess cargo untouched. */
    public static boolean consumeOne(IItemHandlerModifiable cargo) {
        for (int slot = 0; slot < cargo.getSlots(); slot++) {
            // Only the first goddess slot is tried. If extracting from it yields nothing, the
            // result is false even when later slots hold more.
            if (cargo.getStackInSlot(slot).is(ModItems.REPAIR_GODDESS.get())) {
                return !cargo.extractItem(slot, 1, false).isEmpty();
            }
        }
        return false;
    }
}
