// Stand-in for the game API: the serializer of a custom recipe that carries only its category.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
    private final MapCodec<T> codec;
    private final StreamCodec<RegistryFriendlyByteBuf, T> streamCodec;

    public SimpleCraftingRecipeSerializer(Factory<T> factory) {
        // The category field is not read; every decoded recipe gets MISC, where the game reads it.
        this.codec = MapCodec.unit(() -> factory.create(CraftingBookCategory.MISC));
        this.streamCodec = StreamCodec.of((buf, recipe) -> buf.writeVarInt(recipe.category().ordinal()), buf -> factory.create(CraftingBookCategory.values()[buf.readVarInt()]));
    }

    @Override public MapCodec<T> codec() { return codec; }

    @FunctionalInterface
    public interface Factory<T extends CraftingRecipe> {
        T create(CraftingBookCategory category);
    }
}
