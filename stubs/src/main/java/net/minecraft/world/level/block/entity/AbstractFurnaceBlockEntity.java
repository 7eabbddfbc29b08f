// Stand-in for the game API: the furnace base: its input (0), fuel (1) and result (2) slots and its fuel table. On each
// server tick it burns a fuel while the input has a recipe of its kind whose result fits, and cooks the input into that
// result once the recipe's cooking time has passed with fuel burning (cooking starts over when the fire goes out).
// Automation reaches the input from above, the result (and an emptied bucket) from below and the fuel from the sides.
package net.minecraft.world.level.block.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {
    protected final net.minecraft.core.NonNullList<ItemStack> items = net.minecraft.core.NonNullList.withSize(3, ItemStack.EMPTY);
    private final RecipeType<SmeltingRecipe> recipeType;
    private int litTime;
    private int cookingProgress;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, RecipeType<SmeltingRecipe> recipeType) {
        super(type, pos, state);
        this.recipeType = recipeType;
    }

    @Override protected net.minecraft.core.NonNullList<ItemStack> getItems() { return items; }

    /** Burn time in ticks of each fuel item. */
    public static Map<Item, Integer> getFuel() {
        Map<Item, Integer> fuel = new LinkedHashMap<>();
        fuel.put(Items.LAVA_BUCKET, 20000);
        fuel.put(Items.COAL, 1600);
        fuel.put(Items.CHARCOAL, 1600);
        fuel.put(Items.BLAZE_ROD, 2400);
        fuel.put(Items.STICK, 100);
        return fuel;
    }

    public static boolean isFuel(ItemStack stack) { return getFuel().containsKey(stack.getItem()); }

    public static void serverTick(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        ItemStack input = furnace.items.get(0), fuel = furnace.items.get(1), output = furnace.items.get(2);
        RecipeHolder<SmeltingRecipe> recipe = input.isEmpty() ? null
                : level.getRecipeManager().getRecipeFor(furnace.recipeType, new SingleRecipeInput(input), level).orElse(null);
        ItemStack result = recipe == null ? ItemStack.EMPTY : recipe.value().assemble(new SingleRecipeInput(input), level.registryAccess());
        boolean fits = !result.isEmpty() && (output.isEmpty()
                || ItemStack.isSameItemSameComponents(output, result) && output.getCount() + result.getCount() <= output.getMaxStackSize());
        if (furnace.litTime > 0) furnace.litTime--;
        if (furnace.litTime == 0 && fits && fuel.getBurnTime(furnace.recipeType) > 0) {
            furnace.litTime = fuel.getBurnTime(furnace.recipeType);
            ItemStack remainder = fuel.getCraftingRemainingItem();
            fuel.shrink(1);
            if (fuel.isEmpty()) furnace.items.set(1, remainder);
        }
        if (furnace.litTime > 0 && fits) {
            if (++furnace.cookingProgress >= recipe.value().getCookingTime()) {
                furnace.cookingProgress = 0;
                if (output.isEmpty()) furnace.items.set(2, result);
                else output.grow(result.getCount());
                input.shrink(1);
            }
        } else {
            furnace.cookingProgress = 0;
        }
        furnace.setChanged();
    }

    @Override public boolean canPlaceItem(int slot, ItemStack stack) { return slot == 0 || slot == 1 && isFuel(stack); }

    @Override public int[] getSlotsForFace(Direction side) {
        return side == Direction.DOWN ? new int[] {2, 1} : side == Direction.UP ? new int[] {0} : new int[] {1};
    }

    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) { return canPlaceItem(slot, stack); }

    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) { return side != Direction.DOWN || slot != 1 || stack.is(Items.BUCKET); }
}
