// Stand-in for the game API: a crafting recipe whose ingredients lie in a pattern (tried at every offset of the grid).
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    /** As recipe files write it: rows of symbols, each symbol's ingredient, the result. */
    public static final MapCodec<ShapedRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(ShapedRecipe::category),
            Codec.unboundedMap(Codec.STRING, Ingredient.CODEC).fieldOf("key").forGetter(ShapedRecipe::key),
            Codec.STRING.listOf().fieldOf("pattern").forGetter(ShapedRecipe::pattern),
            ItemStack.CODEC.fieldOf("result").forGetter(r -> r.result)
    ).apply(i, ShapedRecipe::fromPattern));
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

    /**
     * Unlike the game, blank edge rows and columns are kept rather than trimmed, there is no
     * three-row limit, rows of unequal width are not rejected (a shorter row makes charAt throw),
     * an empty pattern throws instead of giving a data error, and key symbols the pattern never
     * uses are accepted.
     */
    private static ShapedRecipe fromPattern(CraftingBookCategory category, Map<String, Ingredient> key, List<String> pattern, ItemStack result) {
        int width = pattern.get(0).length();
        NonNullList<Ingredient> ingredients = NonNullList.withSize(width * pattern.size(), Ingredient.EMPTY);
        for (int i = 0; i < ingredients.size(); i++) {
            char symbol = pattern.get(i / width).charAt(i % width);
            if (symbol != ' ') ingredients.set(i, Objects.requireNonNull(key.get(String.valueOf(symbol)), () -> "Pattern symbol without key: " + symbol));
        }
        return new ShapedRecipe(category, width, pattern.size(), ingredients, result);
    }

    /** Each distinct ingredient is written as a letter (A, B, ...), an empty slot as a space. */
    private List<String> pattern() {
        List<String> rows = new ArrayList<>();
        for (int y = 0; y < height; y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < width; x++) row.append(ingredients.get(x + y * width).isEmpty() ? ' ' : (char) ('A' + ingredients.indexOf(ingredients.get(x + y * width))));
            rows.add(row.toString());
        }
        return rows;
    }

    private Map<String, Ingredient> key() {
        Map<String, Ingredient> key = new HashMap<>();
        for (Ingredient ingredient : ingredients) if (!ingredient.isEmpty()) key.put(String.valueOf((char) ('A' + ingredients.indexOf(ingredient))), ingredient);
        return key;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    @Override public NonNullList<Ingredient> getIngredients() { return ingredients; }

    @Override public CraftingBookCategory category() { return category; }

    /**
     * Only the pattern as written is tried; the game also accepts its left-right mirror.
     */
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

    @Override public RecipeSerializer<?> getSerializer() { return RecipeSerializer.SHAPED_RECIPE; }
}
