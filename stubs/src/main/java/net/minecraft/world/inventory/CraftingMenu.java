// Stand-in for the game API: the crafting table's menu: the result (slot 0) is the assembled crafting recipe that
// matches the 3x3 grid (slots 1-9); taking it uses up one item of each grid slot, leaving the recipe's remainders.
// The grid goes back to the player when the menu closes. Without the table's level (the client side) nothing is computed.
package net.minecraft.world.inventory;

import java.util.Optional;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class CraftingMenu extends AbstractContainerMenu {
    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 3, 3);
    private final ResultContainer resultSlots = new ResultContainer();
    private final ContainerLevelAccess access;

    public CraftingMenu(int containerId, Inventory inventory) { this(containerId, inventory, ContainerLevelAccess.NULL); }

    public CraftingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.CRAFTING, containerId);
        this.access = access;
        addSlot(new Slot(resultSlots, 0, 124, 35) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }

            @Override public void onTake(Player player, ItemStack stack) {
                NonNullList<ItemStack> remaining = access.evaluate((level, pos) -> recipe(level)
                        .map(recipe -> recipe.value().getRemainingItems(craftSlots.asCraftInput())).orElse(null))
                        .orElse(NonNullList.withSize(9, ItemStack.EMPTY));
                for (int i = 0; i < 9; i++) {
                    craftSlots.removeItem(i, 1);
                    ItemStack left = remaining.get(i);
                    if (left.isEmpty()) continue;
                    if (craftSlots.getItem(i).isEmpty()) craftSlots.setItem(i, left);
                    else if (!player.getInventory().add(left)) player.drop(left, false);
                }
                super.onTake(player, stack);
            }
        });
        for (int i = 0; i < 9; i++) addSlot(new Slot(craftSlots, i, 30 + i % 3 * 18, 17 + i / 3 * 18));
    }

    private Optional<RecipeHolder<CraftingRecipe>> recipe(Level level) {
        return level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, craftSlots.asCraftInput(), level);
    }

    @Override public void slotsChanged(Container container) {
        access.evaluate((level, pos) -> recipe(level).map(recipe -> recipe.value().assemble(craftSlots.asCraftInput(), level.registryAccess()))
                .orElse(ItemStack.EMPTY)).ifPresent(result -> resultSlots.setItem(0, result));
        super.slotsChanged(container);
    }

    @Override public void removed(Player player) {
        super.removed(player);
        for (int i = 0; i < 9; i++) {
            ItemStack left = craftSlots.getItem(i);
            craftSlots.setItem(i, ItemStack.EMPTY);
            if (!left.isEmpty() && !player.getInventory().add(left)) player.drop(left, false);
        }
    }

    /**
     * Shift-clicking moves nothing in this stub, unlike the game, whose crafting menu moves the
     * clicked stack between the result, the grid and the player's inventory.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    /**
     * This stub always returns true; the game's crafting menu stops being valid when the table
     * block is gone or the player is too far from it.
     */
    @Override public boolean stillValid(Player player) { return true; }
}
