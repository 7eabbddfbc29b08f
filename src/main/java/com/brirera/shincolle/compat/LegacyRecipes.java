package com.brirera.shincolle.compat;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;

/**
 * Crafting and smelting lookups through the server's {@code RecipeAccess}
 * (needs a {@code ServerLevel}); any other level resolves against the
 * running server's overworld.
 */
public final class LegacyRecipes {
    private LegacyRecipes() {}

    /**
     * A server level is used directly, and any other level uses the running server's overworld.
     * Without a server this is null and every lookup comes back empty.
     */
    private static ServerLevel server(Level world) {
        if (world instanceof ServerLevel sl) return sl;
        net.minecraft.server.MinecraftServer s = ServerHolder.server();
        return s != null ? s.overworld() : null;
    }

    private static Optional<RecipeHolder<CraftingRecipe>> crafting(CraftingInput input, Level world) {
        ServerLevel sl = server(world);
        if (sl == null) return Optional.empty();
        return sl.recipeAccess().getRecipeFor(RecipeType.CRAFTING, input, sl);
    }

    /** Assembled result of the matching crafting recipe, or EMPTY. */
    public static ItemStack findMatchingRecipe(CraftingContainer inv, Level world) {
        // A null world returns EMPTY before lookup, unlike the smelting overload, which passes
        // null to fall back to the overworld.
        if (world == null) return ItemStack.EMPTY;
        CraftingInput input = inv.asCraftInput();
        return crafting(input, world)
                .map(r -> r.value().assemble(input))
                .orElse(ItemStack.EMPTY);
    }

    /**
     * Remaining items per grid slot after crafting; without a matching recipe,
     * copies of the current grid contents.
     */
    public static ItemStack[] getRemainingItems(CraftingContainer inv, Level world) {
        // The positioned input is the grid trimmed to its occupied area. Left and top give that
        // area's offset in the full grid.
        CraftingInput.Positioned pos = inv.asPositionedCraftInput();
        CraftingInput input = pos.input();
        ItemStack[] out = LegacyItems.emptyArray(inv.getContainerSize());
        Optional<RecipeHolder<CraftingRecipe>> r = crafting(input, world);
        if (r.isEmpty()) {
            // Without a match, every slot gets a copy of its current contents.
            for (int i = 0; i < out.length; i++) out[i] = inv.getItem(i).copy();
            return out;
        }
        var rem = r.get().value().getRemainingItems(input);
        for (int y = 0; y < input.height(); y++) {
            for (int x = 0; x < input.width(); x++) {
                // Maps a trimmed-grid index to a full-grid slot. With grid width 3 and the input
                // at left 1, top 1, x=0 and y=1 give slot 0+1+(1+1)*3 = 7.
                int slot = x + pos.left() + (y + pos.top()) * inv.getWidth();
                // Slots outside the trimmed area stay EMPTY.
                if (slot >= 0 && slot < out.length) out[slot] = rem.get(x + y * input.width());
            }
        }
        return out;
    }

    private static Optional<RecipeHolder<SmeltingRecipe>> smelting(ItemStack stack, Level world) {
        ServerLevel sl = server(world);
        // Null or empty stacks skip the lookup.
        if (sl == null || stack == null || stack.isEmpty()) return Optional.empty();
        return sl.recipeAccess().getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(stack), sl);
    }

    /** Smelting result for the stack, or EMPTY. */
    public static ItemStack getSmeltingResult(ItemStack stack, Level world) {
        return smelting(stack, world)
                .map(r -> r.value().assemble(new SingleRecipeInput(stack)))
                .orElse(ItemStack.EMPTY);
    }

    /** Smelting experience for the stack, or 0. */
    public static float getSmeltingExperience(ItemStack stack, Level world) {
        return smelting(stack, world).map(r -> r.value().experience()).orElse(0f);
    }

    /** Smelting result resolved against the running server's overworld. */
    public static ItemStack getSmeltingResult(ItemStack stack) {
        // A null world resolves against the running server's overworld and gives EMPTY without a
        // server.
        return getSmeltingResult(stack, null);
    }
}
