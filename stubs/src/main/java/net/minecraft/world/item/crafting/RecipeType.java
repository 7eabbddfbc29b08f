// Stand-in for the game API: a kind of recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Loosely typed here; the game gives each its own recipe class.
 */
public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = register("crafting");
    RecipeType<SmeltingRecipe> SMELTING = register("smelting");
    RecipeType<Recipe<SingleRecipeInput>> BLASTING = register("blasting");
    RecipeType<Recipe<SingleRecipeInput>> SMOKING = register("smoking");
    RecipeType<Recipe<SingleRecipeInput>> CAMPFIRE_COOKING = register("campfire_cooking");

    static <T extends Recipe<?>> RecipeType<T> register(String id) {
        return Registry.register(BuiltInRegistries.RECIPE_TYPE, id, new RecipeType<T>() {
            @Override public String toString() { return id; }
        });
    }
}
