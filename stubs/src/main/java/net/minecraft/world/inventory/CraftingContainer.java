// Stand-in for the game API: a crafting grid container.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

public interface CraftingContainer extends Container {
    int getWidth();

    int getHeight();

    List<ItemStack> getItems();

    default CraftingInput asCraftInput() { return CraftingInput.of(getWidth(), getHeight(), getItems()); }

    /** Newer shape: the grid as input, placed at its top-left corner. */
    default CraftingInput.Positioned asPositionedCraftInput() { return new CraftingInput.Positioned(asCraftInput(), 0, 0); }
}
