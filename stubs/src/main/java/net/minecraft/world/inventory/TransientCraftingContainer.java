// Stand-in for the game API: a crafting grid that tells its menu when it changes.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class TransientCraftingContainer implements CraftingContainer {
    private final NonNullList<ItemStack> items;
    private final int width;
    private final int height;
    private final AbstractContainerMenu menu;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        this.items = NonNullList.withSize(width * height, ItemStack.EMPTY);
        this.menu = menu;
        this.width = width;
        this.height = height;
    }

    @Override public int getContainerSize() { return items.size(); }

    @Override public ItemStack getItem(int slot) { return slot >= items.size() ? ItemStack.EMPTY : items.get(slot); }

    @Override public ItemStack removeItem(int slot, int amount) {
        // An out-of-range slot throws here, unlike the game's version, which gives an empty stack
        // for a slot outside the grid.
        ItemStack split = items.get(slot).isEmpty() ? ItemStack.EMPTY : items.get(slot).split(amount);
        if (!split.isEmpty()) menu.slotsChanged(this);
        return split;
    }

    @Override public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        menu.slotsChanged(this);
    }

    @Override public void setChanged() {}

    @Override public void clearContent() { for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY); }

    @Override public int getHeight() { return height; }

    @Override public int getWidth() { return width; }

    @Override public List<ItemStack> getItems() { return List.copyOf(items); }
}
