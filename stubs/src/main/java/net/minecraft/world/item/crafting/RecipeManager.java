// Stand-in for the game API: the recipes a level knows, looked up by type and input or by id.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Reads no recipe files; recipes come only through replaceRecipes, whereas the game's manager also
 * loads them from data packs on reload.
 */
public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        byName.clear();
        for (RecipeHolder<?> recipe : recipes) byName.put(recipe.id(), recipe);
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) { return Optional.ofNullable(byName.get(id)); }

    public java.util.Collection<RecipeHolder<?>> getRecipes() { return java.util.Collections.unmodifiableCollection(byName.values()); }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> found = new ArrayList<>();
        for (RecipeHolder<?> recipe : byName.values()) if (recipe.value().getType() == type) found.add((RecipeHolder<T>) recipe);
        return found;
    }

    /** The first recipe of the type whose matches() accepts the input. */
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        if (input.isEmpty()) return Optional.empty();
        for (RecipeHolder<T> recipe : getAllRecipesFor(type)) if (recipe.value().matches(input, level)) return Optional.of(recipe);
        return Optional.empty();
    }
}
