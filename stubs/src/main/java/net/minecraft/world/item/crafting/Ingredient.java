// Stand-in for the game API: what a recipe slot accepts: any of some items.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0]);
    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) { this.items = items; }

    public static Ingredient of(ItemLike... items) { return new Ingredient(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new)); }

    public static Ingredient of(ItemStack... stacks) { return new Ingredient(Arrays.stream(stacks).filter(s -> !s.isEmpty()).toArray(ItemStack[]::new)); }

    /** Older shape: the stacks this ingredient accepts. */
    public ItemStack[] getItems() { return items.clone(); }

    public boolean isEmpty() { return items.length == 0; }

    @Override public boolean test(ItemStack stack) {
        if (stack == null) return false;
        for (ItemStack item : items) if (stack.is(item.getItem())) return true;
        return isEmpty() && stack.isEmpty();
    }
}
