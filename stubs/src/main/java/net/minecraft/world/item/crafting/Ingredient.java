// Stand-in for the game API: what a recipe slot accepts: any of some items.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0]);
    private final ItemStack[] items;

    /** As recipe files write it: {"item": id}; an unknown item is an error. */
    public static final com.mojang.serialization.Codec<Ingredient> CODEC = net.minecraft.resources.ResourceLocation.CODEC.fieldOf("item").codec().flatXmap(
            id -> net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(id).filter(item -> item != net.minecraft.world.item.Items.AIR)
                    .map(item -> com.mojang.serialization.DataResult.success(of(item))).orElseGet(() -> com.mojang.serialization.DataResult.error(() -> "Unknown item " + id)),
            ingredient -> ingredient.isEmpty() ? com.mojang.serialization.DataResult.error(() -> "Empty ingredient")
                    : com.mojang.serialization.DataResult.success(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(ingredient.items[0].getItem())));
    /**
     * The codec above reads one {"item": id} only and writes just the first item; the game's also
     * takes {"tag": id} entries and arrays of either.
     */
    private Ingredient(ItemStack[] items) { this.items = items; }

    public static Ingredient of(ItemLike... items) { return new Ingredient(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new)); }

    /** Older shape: the stacks this ingredient accepts. */
    public ItemStack[] getItems() { return items.clone(); }

    public boolean isEmpty() { return items.length == 0; }

    @Override public boolean test(ItemStack stack) {
        if (stack == null) return false;
        for (ItemStack item : items) if (stack.is(item.getItem())) return true;
        return isEmpty() && stack.isEmpty();
    }
}
