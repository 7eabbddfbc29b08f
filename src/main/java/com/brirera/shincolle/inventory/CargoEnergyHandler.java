/*
 * Presents every item in a cargo inventory that carries an energy capability as one energy
 * storage. Receiving and extracting walk the slots in order and spread the request over the items
 * until it is met, while the stored and capacity totals add up all the items. Only stacks of
 * exactly one item take part, because each item's charge is kept on that single stack.
 */
package com.brirera.shincolle.inventory;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** Combines the inserted single-item energy storages. */
public final class CargoEnergyHandler implements IEnergyStorage {
    private final IItemHandlerModifiable inventory;

    public CargoEnergyHandler(IItemHandlerModifiable inventory) { this.inventory = inventory; }

    /**
     * Each item is charged or drained on a copy with a real (non-simulated) call, and the copy is
     * written back only when simulate is false, so a simulated call reports the same amounts
     * without changing the inventory. Example: request 500, first item accepts 200 and second 300;
     * the loop stops once moved reaches 500.
     */
    private int transfer(int requested, boolean simulate, boolean receive) {
        int moved = 0;
        for (int slot = 0; slot < inventory.getSlots() && moved < requested; slot++) {
            ItemStack current = inventory.getStackInSlot(slot);
            if (current.getCount() != 1) continue;
            ItemStack copy = current.copy();
            IEnergyStorage storage = copy.getCapability(Capabilities.EnergyStorage.ITEM);
            if (storage == null) continue;
            int amount = receive
                ? storage.receiveEnergy(requested - moved, false)
                : storage.extractEnergy(requested - moved, false);
            // Slots where nothing moved are left untouched, so only the items that actually
            // changed are replaced.
            if (amount > 0 && !simulate) inventory.setStackInSlot(slot, copy);
            moved += amount;
        }
        return moved;
    }

    @Override public int receiveEnergy(int maxReceive, boolean simulate) { return transfer(maxReceive, simulate, true); }
    @Override public int extractEnergy(int maxExtract, boolean simulate) { return transfer(maxExtract, simulate, false); }

    /**
     * Sums in a long and then clamps, so several large buffers cannot overflow an int: two items
     * storing 2,000,000,000 each give 4,000,000,000, which is reported as 2,147,483,647.
     */
    private int total(boolean capacity) {
        long sum = 0;
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (stack.getCount() != 1) continue;
            IEnergyStorage storage = stack.getCapability(Capabilities.EnergyStorage.ITEM);
            if (storage != null) sum += capacity ? storage.getMaxEnergyStored() : storage.getEnergyStored();
        }
        return (int)Math.min(Integer.MAX_VALUE, sum);
    }

    @Override public int getEnergyStored() { return total(false); }
    @Override public int getMaxEnergyStored() { return total(true); }
    @Override public boolean canExtract() { return true; }
    @Override public boolean canReceive() { return true; }
}
