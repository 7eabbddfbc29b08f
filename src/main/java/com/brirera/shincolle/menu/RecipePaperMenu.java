/*
 * Lets a player edit a 3x3 crafting pattern on the recipe paper held in one hand, without
 * consuming or moving real items. Grid clicks put a one-item copy of the carried stack into a
 * cell, and every grid change reruns the crafting recipe lookup to fill the display-only output
 * slot. The pattern is read from the paper's stack data when the menu opens and written back on
 * the server when it closes, with the matched recipe id and result. Static readers return those
 * stored values from a paper without opening the menu.
 */
package com.brirera.shincolle.menu;

import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.init.ModMenus;
import com.brirera.shincolle.item.StackData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

public final class RecipePaperMenu extends AbstractContainerMenu
{
    public static final String RECIPE_TAG = "Recipe";
    public static final String RECIPE_ID_TAG = "RecipeId";
    public static final String RESULT_TAG = "Result";

    /**
     * Menu slots 0-8 are this grid in row-major order, slot 9 the result, 10-36 the main inventory
     * and 37-45 the hotbar; clicked relies on this layout.
     */
    private final CraftingContainer matrix = new TransientCraftingContainer(this, 3, 3);
    private final ResultContainer result = new ResultContainer();
    private final Inventory playerInventory;
    private final InteractionHand hand;

    /**
     * The hand enum must be the first value written into the open-menu buffer.
     */
    public static RecipePaperMenu clientMenu(int id, Inventory inventory, FriendlyByteBuf buffer)
    {
        return new RecipePaperMenu(id, inventory, buffer.readEnum(InteractionHand.class));
    }

    public RecipePaperMenu(int id, Inventory inventory, InteractionHand hand)
    {
        super(ModMenus.RECIPE_PAPER.get(), id);
        this.playerInventory = inventory;
        this.hand = hand;

        for (int row = 0; row < 3; row++)
        {
            for (int column = 0; column < 3; column++)
            {
                // Row 1, column 2 gives cell index 5, drawn at x 66, y 35.
                addSlot(new GhostSlot(this.matrix, column + row * 3, 30 + column * 18, 17 + row * 18));
            }
        }

        addSlot(new GhostSlot(this.result, 0, 124, 35));

        for (int row = 0; row < 3; row++)
        {
            for (int column = 0; column < 9; column++)
            {
                // Row 0, column 0 is inventory index 9, which becomes menu slot 10.
                addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }

        for (int column = 0; column < 9; column++)
        {
            addSlot(new Slot(inventory, column, 8 + column * 18, 142));
        }

        // Loading fills the grid first, so the following slotsChanged call shows the output of the
        // saved pattern.
        load(inventory.player.getItemInHand(hand));
        slotsChanged(this.matrix);
    }

    @Override
    public void slotsChanged(Container container)
    {
        // The recipe lookup needs the player's level, so nothing is done while no inventory is
        // set.
        if (this.playerInventory == null) return;

        Optional<RecipeHolder<CraftingRecipe>> recipe = this.playerInventory.player.level().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, this.matrix.asCraftInput(), this.playerInventory.player.level());
        // With no matching recipe the result slot is cleared; a match stores a copy of its output
        // so the slot holds its own stack.
        this.result.setItem(0, recipe.map(value -> value.value()
                .getResultItem(this.playerInventory.player.level().registryAccess()).copy()).orElse(ItemStack.EMPTY));
        broadcastChanges();
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player)
    {
        // grid slots hold a single ghost copy of the carried item; right click or empty hand clears
        if (slotId >= 0 && slotId < 9)
        {
            ItemStack carried = getCarried();
            ItemStack ghost = button == 1 || carried.isEmpty() ? ItemStack.EMPTY : carried.copyWithCount(1);
            this.matrix.setItem(slotId, ghost);
            slotsChanged(this.matrix);
            return;
        }

        // The result slot ignores every click.
        if (slotId == 9) return;

        // The slot holding the edited paper stays locked, including number key and offhand swaps.
        boolean mainHand = this.hand == InteractionHand.MAIN_HAND;
        // Hotbar index i sits at menu slot 37 + i, so with slot 4 selected, clicks on menu slot 41
        // are dropped. The offhand has no menu slot here, so an offhand paper needs only the swap
        // check.
        if (mainHand && slotId == 37 + this.playerInventory.selected) return;
        // For swap clicks the button is a hotbar index, or 40 for the offhand.
        if (clickType == ClickType.SWAP && button == (mainHand ? this.playerInventory.selected : 40)) return;

        super.clicked(slotId, button, clickType, player);
    }

    @Override
    public void removed(Player player)
    {
        super.removed(player);
        // Only the server writes the pattern back into the held stack.
        if (player.level().isClientSide) return;
        save(player.getItemInHand(this.hand));
    }

    private void load(ItemStack paper)
    {
        // Any other item in the hand, or a paper without data, leaves the grid empty.
        if (!paper.is(ModItems.RECIPE_PAPER.get())) return;
        CompoundTag data = StackData.get(paper);
        if (data == null) return;

        ListTag list = data.getList(RECIPE_TAG, Tag.TAG_COMPOUND);
        HolderLookup.Provider registries = this.playerInventory.player.level().registryAccess();

        for (int index = 0; index < list.size(); index++)
        {
            CompoundTag entry = list.getCompound(index);
            // Masking to 0-255 keeps a negative stored byte from passing the bound check;
            // unparseable stacks become empty cells.
            int slot = entry.getByte("Slot") & 255;
            if (slot < 9)
            {
                this.matrix.setItem(slot, ItemStack.parse(registries, entry).orElse(ItemStack.EMPTY));
            }
        }
    }

    private void save(ItemStack paper)
    {
        if (!paper.is(ModItems.RECIPE_PAPER.get())) return;

        HolderLookup.Provider registries = this.playerInventory.player.level().registryAccess();
        ListTag list = new ListTag();

        for (int slot = 0; slot < 9; slot++)
        {
            ItemStack stack = this.matrix.getItem(slot);
            // Only filled cells are written, each tagged with its cell index.
            if (stack.isEmpty()) continue;
            CompoundTag entry = (CompoundTag)stack.save(registries);
            entry.putByte("Slot", (byte)slot);
            list.add(entry);
        }

        // The recipe is matched again from the grid being saved, so the stored id and result agree
        // with the saved pattern.
        Optional<RecipeHolder<CraftingRecipe>> recipe = this.playerInventory.player.level().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, this.matrix.asCraftInput(), this.playerInventory.player.level());
        StackData.update(paper, tag ->
        {
            tag.put(RECIPE_TAG, list);
            // A match stores the id and output, dropping the result key for an empty output; no
            // match removes both keys so values from an earlier pattern don't remain.
            recipe.ifPresentOrElse(value ->
            {
                tag.putString(RECIPE_ID_TAG, value.id().toString());
                ItemStack output = value.value().getResultItem(registries);
                if (output.isEmpty()) tag.remove(RESULT_TAG);
                else tag.put(RESULT_TAG, output.save(registries));
            }, () ->
            {
                tag.remove(RECIPE_ID_TAG);
                tag.remove(RESULT_TAG);
            });
        });
    }

    public static Optional<ResourceLocation> recipeId(ItemStack paper)
    {
        CompoundTag data = StackData.get(paper);
        // A string that is not a valid resource location also gives empty, since tryParse returns
        // null for it.
        if (!paper.is(ModItems.RECIPE_PAPER.get()) || data == null || !data.contains(RECIPE_ID_TAG, Tag.TAG_STRING))
        {
            return Optional.empty();
        }
        return Optional.ofNullable(ResourceLocation.tryParse(data.getString(RECIPE_ID_TAG)));
    }

    public static Optional<ItemStack> result(ItemStack paper, HolderLookup.Provider registries)
    {
        CompoundTag data = StackData.get(paper);
        // This does not check the item type; a missing, unparseable or empty result stack all give
        // an empty Optional.
        if (data == null || !data.contains(RESULT_TAG, Tag.TAG_COMPOUND))
        {
            return Optional.empty();
        }
        ItemStack result = ItemStack.parse(registries, data.getCompound(RESULT_TAG)).orElse(ItemStack.EMPTY);
        return result.isEmpty() ? Optional.empty() : Optional.of(result);
    }

    public static List<ItemStack> ingredients(ItemStack paper, HolderLookup.Provider registries)
    {
        // Pre-filled with nine empty stacks so callers always get one entry per cell in row-major
        // order, even for a paper with no data.
        List<ItemStack> ingredients = new ArrayList<>();
        for (int slot = 0; slot < 9; slot++)
        {
            ingredients.add(ItemStack.EMPTY);
        }

        CompoundTag data = StackData.get(paper);
        if (data == null) return ingredients;

        ListTag list = data.getList(RECIPE_TAG, Tag.TAG_COMPOUND);
        for (int index = 0; index < list.size(); index++)
        {
            CompoundTag entry = list.getCompound(index);
            int slot = entry.getByte("Slot") & 255;
            if (slot < 9)
            {
                ingredients.set(slot, ItemStack.parse(registries, entry).orElse(ItemStack.EMPTY));
            }
        }
        return ingredients;
    }

    @Override
    public boolean stillValid(Player player)
    {
        // The menu stays open only while the same hand still holds recipe paper.
        return player.getItemInHand(this.hand).is(ModItems.RECIPE_PAPER.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index)
    {
        // Returning empty means shift-clicks move nothing.
        return ItemStack.EMPTY;
    }

    /**
     * Grid and result slots refuse placement and pickup through normal slot logic; clicked edits
     * the grid directly and ignores the result slot.
     */
    private static final class GhostSlot extends Slot
    {
        private GhostSlot(Container container, int slot, int x, int y)
        {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack)
        {
            return false;
        }

        @Override
        public boolean mayPickup(Player player)
        {
            return false;
        }
    }
}
