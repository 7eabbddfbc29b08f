package com.brirera.shincolle.utility;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

/**
 * The crafting grid of an item as 10 item ids: the nine cells row by row ("" for empty), then the
 * result. Grids are kept per item until the server stops.
 */
public final class RecipeGrid {
    private static final Map<Item, ListTag> CACHE = new ConcurrentHashMap<>();

    private RecipeGrid() {}

    public static void init() {
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> CACHE.clear());
    }

    /** The grid of the first crafting recipe making the item; empty when there is none. */
    public static ListTag tag(Level level, Item item) {
        return CACHE.computeIfAbsent(item, i -> grid(level, i)).copy();
    }

    private static ListTag grid(Level level, Item item) {
        ListTag out = new ListTag();
        for (RecipeHolder<?> h : level.getRecipeManager().getRecipes()) {
            if (!(h.value() instanceof CraftingRecipe r) || r.getResultItem(level.registryAccess()).getItem() != item) continue;
            int w = r instanceof ShapedRecipe s ? s.getWidth() : 3;
            String[] cells = new String[9];
            Arrays.fill(cells, "");
            List<Ingredient> ing = r.getIngredients();
            for (int i = 0; i < ing.size() && (i / w) * 3 + i % w < 9; i++) {
                ItemStack[] choices = ing.get(i).getItems();
                if (choices.length > 0) cells[(i / w) * 3 + i % w] = BuiltInRegistries.ITEM.getKey(choices[0].getItem()).toString();
            }
            for (String c : cells) out.add(StringTag.valueOf(c));
            out.add(StringTag.valueOf(BuiltInRegistries.ITEM.getKey(item).toString()));
            break;
        }
        return out;
    }
}
