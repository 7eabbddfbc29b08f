// Stand-in for the game API: the hopper's way of moving a stack into a container (the hopper block itself is not stood in).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public final class HopperBlockEntity {
    private HopperBlockEntity() {}

    /** Moves as much of the stack as fits into the destination (filling like stacks, then empty slots); what is left over. */
    public static ItemStack addItem(@Nullable Container source, Container destination, ItemStack stack, @Nullable Direction side) {
        for (int slot = 0; slot < destination.getContainerSize() && !stack.isEmpty(); slot++) {
            ItemStack there = destination.getItem(slot);
            if (!there.isEmpty() && ItemStack.isSameItemSameComponents(there, stack) && destination.canPlaceItem(slot, stack)) {
                int moved = Math.min(stack.getCount(), Math.min(there.getMaxStackSize(), destination.getMaxStackSize(there)) - there.getCount());
                if (moved > 0) {
                    there.grow(moved);
                    stack.shrink(moved);
                    destination.setChanged();
                }
            }
        }
        for (int slot = 0; slot < destination.getContainerSize() && !stack.isEmpty(); slot++) {
            if (destination.getItem(slot).isEmpty() && destination.canPlaceItem(slot, stack)) {
                destination.setItem(slot, stack.split(Math.min(stack.getCount(), destination.getMaxStackSize(stack))));
            }
        }
        return stack;
    }
}
