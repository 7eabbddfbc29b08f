// Stand-in for the game API: one slot of a menu, over one slot of a container.
package net.minecraft.world.inventory;

import java.util.Optional;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public void onTake(Player player, ItemStack stack) { setChanged(); }

    public boolean mayPlace(ItemStack stack) { return true; }

    public ItemStack getItem() { return container.getItem(slot); }

    public boolean hasItem() { return !getItem().isEmpty(); }

    public void setByPlayer(ItemStack stack) { setByPlayer(stack, getItem()); }

    public void setByPlayer(ItemStack stack, ItemStack previous) { set(stack); }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setChanged() { container.setChanged(); }

    public int getMaxStackSize() { return container.getMaxStackSize(); }

    public int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }

    public ItemStack remove(int amount) { return container.removeItem(slot, amount); }

    public boolean mayPickup(Player player) { return true; }

    public boolean isActive() { return true; }

    public Optional<ItemStack> tryRemove(int count, int decrement, Player player) {
        if (!mayPickup(player)) return Optional.empty();
        if (!allowModification(player) && decrement < getItem().getCount()) return Optional.empty();
        count = Math.min(count, decrement);
        ItemStack removed = remove(count);
        if (removed.isEmpty()) return Optional.empty();
        if (getItem().isEmpty()) setByPlayer(ItemStack.EMPTY, removed);
        return Optional.of(removed);
    }

    public ItemStack safeTake(int count, int decrement, Player player) {
        Optional<ItemStack> taken = tryRemove(count, decrement, player);
        taken.ifPresent(stack -> onTake(player, stack));
        return taken.orElse(ItemStack.EMPTY);
    }

    /** Puts up to count of the stack in; returns the stack with what went in taken off. */
    public ItemStack safeInsert(ItemStack stack, int count) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        ItemStack here = getItem();
        int moved = Math.min(Math.min(count, stack.getCount()), getMaxStackSize(stack) - here.getCount());
        if (moved <= 0) return stack;
        if (here.isEmpty()) setByPlayer(stack.split(moved));
        else if (ItemStack.isSameItemSameComponents(here, stack)) {
            stack.shrink(moved);
            here.grow(moved);
            setByPlayer(here);
        }
        return stack;
    }

    public boolean allowModification(Player player) { return mayPickup(player) && mayPlace(getItem()); }
}
