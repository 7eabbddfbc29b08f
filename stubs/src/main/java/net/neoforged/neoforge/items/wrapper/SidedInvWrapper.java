// Stand-in for the NeoForge API: the slots a sided container shows to one face, seen as an item handler (how NeoForge
// exposes furnaces to automation): the face's slots in its order, each insert and extract asked of the container first.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class SidedInvWrapper implements IItemHandlerModifiable {
    private final WorldlyContainer inv;
    private final Direction side;
    private final InvWrapper slots;

    public SidedInvWrapper(WorldlyContainer inv, Direction side) {
        this.inv = inv;
        this.side = side;
        this.slots = new InvWrapper(inv);
    }

    private int slot(int index) { return inv.getSlotsForFace(side)[index]; }

    @Override public int getSlots() { return inv.getSlotsForFace(side).length; }

    @Override public ItemStack getStackInSlot(int index) { return inv.getItem(slot(index)); }

    @Override public ItemStack insertItem(int index, ItemStack stack, boolean simulate) {
        return isItemValid(index, stack) ? slots.insertItem(slot(index), stack, simulate) : stack;
    }

    @Override public ItemStack extractItem(int index, int amount, boolean simulate) {
        ItemStack here = inv.getItem(slot(index));
        return here.isEmpty() || !inv.canTakeItemThroughFace(slot(index), here, side) ? ItemStack.EMPTY : slots.extractItem(slot(index), amount, simulate);
    }

    @Override public int getSlotLimit(int index) { return slots.getSlotLimit(slot(index)); }

    @Override public boolean isItemValid(int index, ItemStack stack) { return inv.canPlaceItemThroughFace(slot(index), stack, side); }

    @Override public void setStackInSlot(int index, ItemStack stack) { slots.setStackInSlot(slot(index), stack); }
}
