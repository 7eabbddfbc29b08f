/*
 * Adapts a vanilla Container to the item handler interface. Slot reads, writes and limits go
 * straight to the container. insert and extract work out partial moves, and when simulate is true
 * they report the result without changing the container.
 */
package com.brirera.shincolle.compat.items;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * {@link IItemHandlerModifiable} view of a vanilla {@link Container}.
 */
public class InvWrapper implements IItemHandlerModifiable {

    private final Container inv;

    public InvWrapper(Container inv) {
        this.inv = inv;
    }

    @Override
    public int getSlots() {
        return inv.getContainerSize();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return inv.getItem(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // An empty stack, or one the container refuses for this slot, comes back whole, which
        // means nothing moved.
        if (stack.isEmpty() || !inv.canPlaceItem(slot, stack)) return stack;
        ItemStack here = inv.getItem(slot);
        if (!here.isEmpty() && !ItemStack.isSameItemSameComponents(here, stack)) return stack;
        int limit = Math.min(getSlotLimit(slot), stack.getMaxStackSize());
        // The room left is the smaller of the container's limit and the item's own limit, minus
        // what is already there. For example, with a limit of 64, 60 present and 10 offered, 4
        // move and a stack of 6 comes back.
        int move = Math.min(stack.getCount(), limit - here.getCount());
        if (move <= 0) return stack;
        if (!simulate) {
            // A fresh copy holding the combined count is stored, so the caller's stack object is
            // not put into the container.
            inv.setItem(slot, stack.copyWithCount(here.getCount() + move));
            inv.setChanged();
        }
        return stack.copyWithCount(stack.getCount() - move);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack here = inv.getItem(slot);
        if (amount <= 0 || here.isEmpty()) return ItemStack.EMPTY;
        // A simulation returns a copy of at most amount items and leaves the slot as it is.
        if (simulate) return here.copyWithCount(Math.min(amount, here.getCount()));
        ItemStack out = inv.removeItem(slot, amount);
        inv.setChanged();
        return out;
    }

    @Override
    public int getSlotLimit(int slot) {
        return inv.getMaxStackSize();
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        inv.setItem(slot, stack);
    }
}
