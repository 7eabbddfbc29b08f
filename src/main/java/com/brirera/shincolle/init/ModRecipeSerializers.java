/*
 * Provides the serializer for the enchant_shell crafting recipe through a deferred register that
 * register binds to the mod bus.
 */
package com.brirera.shincolle.init;

import com.brirera.shincolle.recipe.EnchantShellRecipe;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Recipe serializers; "shincolle:enchant_shell" is the type named by the enchant_shell recipe. */
public final class ModRecipeSerializers {
    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(BuiltInRegistries.RECIPE_SERIALIZER, "shincolle");

    /**
     * SimpleCraftingRecipeSerializer builds the recipe from the constructor reference, so the
     * recipe file carries no data beyond its type and crafting category.
     */
    public static final DeferredHolder<RecipeSerializer<?>, SimpleCraftingRecipeSerializer<EnchantShellRecipe>> ENCHANT_SHELL =
            SERIALIZERS.register("enchant_shell", () -> new SimpleCraftingRecipeSerializer<>(EnchantShellRecipe::new));

    private ModRecipeSerializers() {}

    /**
     * Must be given the mod event bus during setup, or ENCHANT_SHELL never binds.
     */
    public static void register(IEventBus modBus) {
        SERIALIZERS.register(modBus);
    }
}
