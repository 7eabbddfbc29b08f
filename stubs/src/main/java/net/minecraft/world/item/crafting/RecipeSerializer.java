// Stand-in for the game API: how a kind of recipe is read from data and sent over the network.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;

public interface RecipeSerializer<T extends Recipe<?>> {
    RecipeSerializer<ShapedRecipe> SHAPED_RECIPE = register("crafting_shaped", ShapedRecipe.CODEC);
    RecipeSerializer<ShapelessRecipe> SHAPELESS_RECIPE = register("crafting_shapeless", ShapelessRecipe.CODEC);
    RecipeSerializer<SmeltingRecipe> SMELTING_RECIPE = register("smelting", SmeltingRecipe.CODEC);

    /** The game's own serializers: read from data files only (recipes are not sent to a client here). */
    static <T extends Recipe<?>> RecipeSerializer<T> register(String id, MapCodec<T> codec) {
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.RECIPE_SERIALIZER, id, new RecipeSerializer<T>() {
            @Override public MapCodec<T> codec() { return codec; }

        });
    }

    MapCodec<T> codec();
}
