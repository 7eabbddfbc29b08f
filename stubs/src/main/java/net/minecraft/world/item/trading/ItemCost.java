// Stand-in for the game API: what a trade asks for: an item and a count.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public record ItemCost(Item item, int count) {
    public ItemCost(ItemLike item, int count) { this(item.asItem(), count); }

    public ItemCost(ItemLike item) { this(item, 1); }

    public ItemStack itemStack() { return new ItemStack(item, count); }

    /** Whether the stack is this item, in at least this count. */
    public boolean test(ItemStack stack) { return stack.is(item) && stack.getCount() >= count; }
}
