// Stand-in for the game API: a crafting recipe whose ingredients lie in a pattern (tried at every offset of the grid).
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    private final CraftingBookCategory category;
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    public ShapedRecipe(CraftingBookCategory category, int width, int height, NonNullList<Ingredient> ingredients, ItemStack result) {
        this.category = category;
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    @Override public NonNullList<Ingredient> getIngredients() { return ingredients; }

    @Override public CraftingBookCategory category() { return category; }

    @Override public boolean matches(CraftingInput input, Level level) {
        for (int dx = 0; dx <= input.width() - width; dx++) for (int dy = 0; dy <= input.height() - height; dy++) if (matches(input, dx, dy)) return true;
        return false;
    }

    private boolean matches(CraftingInput input, int dx, int dy) {
        for (int x = 0; x < input.width(); x++) for (int y = 0; y < input.height(); y++) {
            int px = x - dx, py = y - dy;
            Ingredient ingredient = px >= 0 && py >= 0 && px < width && py < height ? ingredients.get(px + py * width) : Ingredient.EMPTY;
            if (!ingredient.test(input.getItem(x, y))) return false;
        }
        return true;
    }

    @Override public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return result.copy(); }

    @Override public boolean canCraftInDimensions(int w, int h) { return w >= width && h >= height; }

    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }

    @Override public RecipeSerializer<?> getSerializer() { return null; }
}
