// Stand-in for the NeoForge API: a vanilla container seen as an item handler (how NeoForge exposes chests to automation).
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class InvWrapper implements IItemHandlerModifiable {
    private final Container inv;

    public InvWrapper(Container inv) { this.inv = inv; }

    @Override public int getSlots() { return inv.getContainerSize(); }

    @Override public ItemStack getStackInSlot(int slot) { return inv.getItem(slot); }

    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack here = inv.getItem(slot);
        if (!here.isEmpty() && !ItemStack.isSameItemSameComponents(here, stack)) return stack;
        int room = Math.min(inv.getMaxStackSize(stack), stack.getMaxStackSize()) - here.getCount();
        int moved = Math.min(room, stack.getCount());
        if (moved <= 0) return stack;
        if (!simulate) {
            inv.setItem(slot, stack.copyWithCount(here.getCount() + moved));
            inv.setChanged();
        }
        return stack.copyWithCount(stack.getCount() - moved);
    }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack here = inv.getItem(slot);
        int taken = Math.min(amount, here.getCount());
        if (taken <= 0) return ItemStack.EMPTY;
        ItemStack out = here.copyWithCount(taken);
        if (!simulate) {
            inv.setItem(slot, here.getCount() == taken ? ItemStack.EMPTY : here.copyWithCount(here.getCount() - taken));
            inv.setChanged();
        }
        return out;
    }

    @Override public int getSlotLimit(int slot) { return inv.getMaxStackSize(); }

    /**
     * This stub accepts any stack in any slot, and insertItem never asks the container either.
     * NeoForge's InvWrapper answers with the container's canPlaceItem and refuses inserts that it
     * rejects.
     */
    @Override public boolean isItemValid(int slot, ItemStack stack) { return true; }

    @Override public void setStackInSlot(int slot, ItemStack stack) { inv.setItem(slot, stack); inv.setChanged(); }
}
