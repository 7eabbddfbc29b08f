/*
 * Backs the small shipyard screen on both server and client. It holds six construction slots, the
 * player's 36 inventory slots and twelve synced integer values, and it turns button clicks into
 * build-type changes or recipe starts. In legacy mode, the two cycle buttons choose a build type.
 * Otherwise, button ids from 100 upward pick a recipe by index. On the server it wraps the block
 * entity's construction and data; on the client it builds an empty construction with local data
 * that the container sync fills in. The getters rebuild 32-bit values from pairs of slots that
 * hold low and high 16-bit halves.
 */
package com.brirera.shincolle.menu;

import com.brirera.shincolle.blockentity.SmallShipyardBlockEntity;
import com.brirera.shincolle.config.ShipConstructionConfig;
import com.brirera.shincolle.construction.SmallConstructionRecipes;
import com.brirera.shincolle.construction.SmallShipyardConstruction;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

public final class SmallShipyardMenu extends AbstractContainerMenu {

    public static final int BUTTON_SHIP = 0;
    public static final int BUTTON_EQUIP = 1;
    /**
     * Recipe button ids are this base plus the recipe's index in SmallConstructionRecipes.all(),
     * so id 103 selects index 3.
     */
    public static final int RECIPE_BUTTON_BASE = 100;
    public static final int BUTTON_INAZUMA = RECIPE_BUTTON_BASE;
    public static final int BUTTON_HIBIKI = RECIPE_BUTTON_BASE + 1;
    public static final int BUTTON_FIVE_INCH_SINGLE_CANNON = RECIPE_BUTTON_BASE + 3;

    private static final int SHIPYARD_SLOTS = 6;
    private final SmallShipyardConstruction construction;
    private final ContainerLevelAccess access;
    private final ContainerData data;
    private final boolean legacy;

    /**
     * Reads the block position only to move past it, then reads the legacy flag. The reads must
     * follow the order the opener wrote them in, or the flag comes from the wrong bytes.
     */
    public static SmallShipyardMenu clientMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        buffer.readBlockPos();
        boolean legacy = buffer.readBoolean();
        return new SmallShipyardMenu(
            id,
            inventory,
            new SmallShipyardConstruction(),
            ContainerLevelAccess.NULL,
            new SimpleContainerData(12),
            legacy
        );
    }

    /**
     * Legacy mode here is the opposite of the deterministic construction setting.
     */
    public SmallShipyardMenu(int id, Inventory inventory, SmallShipyardBlockEntity shipyard) {
        this(
            id,
            inventory,
            shipyard.construction(),
            ContainerLevelAccess.create(shipyard.getLevel(), shipyard.getBlockPos()),
            shipyard.menuData(),
            !ShipConstructionConfig.deterministic()
        );
    }

    public SmallShipyardMenu(int id, Inventory inventory, SmallShipyardBlockEntity shipyard, boolean legacy) {
        this(
            id,
            inventory,
            shipyard.construction(),
            ContainerLevelAccess.create(shipyard.getLevel(), shipyard.getBlockPos()),
            shipyard.menuData(),
            legacy
        );
    }

    SmallShipyardMenu(
        int id,
        Inventory playerInventory,
        SmallShipyardConstruction construction,
        ContainerLevelAccess access,
        ContainerData data,
        boolean legacy
    ) {
        super((MenuType<?>) ModMenus.SMALL_SHIPYARD.get(), id);
        this.construction = construction;
        this.access = access;
        this.data = data;
        this.legacy = legacy;

        // Fails if the data holds fewer than twelve values, because every getter below reads
        // indices 0 to 11.
        checkContainerDataCount(data, 12);
        addDataSlots(data);

        // Menu slots 0 to 3 map to handler slots 0 to 3, in a row at x 33, 53, 73 and 93. Then
        // come slot 4 and slot 5. quickMoveStack relies on menu indices 0 to 5 being the shipyard.
        for (int slot = 0; slot < 4; slot++) {
            addSlot(new SlotItemHandler(construction.inventory(), slot, 33 + slot * 20, 29));
        }
        addSlot(new SlotItemHandler(construction.inventory(), 4, 8, 53));
        addSlot(new SlotItemHandler(construction.inventory(), 5, 134, 44));

        // The legacy layout places the player grid 60 pixels higher. The hotbar sits 58 below the
        // grid top: three rows of 18 plus a 4 pixel gap.
        int inventoryTop = legacy ? 87 : 147;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // The main grid uses player inventory indices 9 to 35. The hotbar below uses
                // indices 0 to 8.
                addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, inventoryTop + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(playerInventory, column, 8 + column * 18, inventoryTop + 58));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, ModBlocks.SMALL_SHIPYARD.get());
    }

    /**
     * Each button kind works in only one mode: the ship and equip buttons in legacy mode, recipe
     * buttons outside it. A click returns false when the player can no longer use the block.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (!stillValid(player)) {
            return false;
        }
        if (id == BUTTON_SHIP || id == BUTTON_EQUIP) {
            if (!legacy) {
                return false;
            }
            // The button pressed decides whether the ship cycle or the equipment cycle is stepped.
            construction.setBuildType(nextBuildType(construction.buildType(), id == BUTTON_SHIP));
            return true;
        }
        if (legacy) {
            return false;
        }
        int recipeIndex = id - RECIPE_BUTTON_BASE;
        // With four recipes, ids 100 to 103 are accepted. Id 104, or any id below 100 other than 0
        // and 1, returns false.
        if (recipeIndex < 0 || recipeIndex >= SmallConstructionRecipes.all().size()) {
            return false;
        }
        return construction.start(SmallConstructionRecipes.all().get(recipeIndex));
    }

    public static int recipeButtonId(int recipeIndex) {
        return RECIPE_BUTTON_BASE + recipeIndex;
    }

    /**
     * Steps through single, loop, off, single. For ships that is 1, 3, 0, 1; for equipment it is
     * 2, 4, 0, 2. Any other value goes to single, so current 3 with ship false gives 2.
     */
    public static int nextBuildType(int current, boolean ship) {
        int single = ship ? 1 : 2;
        int loop = ship ? 3 : 4;
        if (current == single) {
            return loop;
        }
        if (current == loop) {
            return 0;
        }
        return single;
    }

    public boolean legacy() {
        return legacy;
    }

    /**
     * The mask keeps each half to 16 bits so a negative stored value cannot spill into the other
     * half. For example, 0x86A0 and 1 give 0x186A0, which is 100000.
     */
    public int powerConsumed() {
        return (data.get(4) & 0xffff) | ((data.get(5) & 0xffff) << 16);
    }

    public int powerGoal() {
        return (data.get(6) & 0xffff) | ((data.get(7) & 0xffff) << 16);
    }

    public int buildType() {
        return data.get(8);
    }

    public int maxPower() {
        return (data.get(9) & 0xffff) | ((data.get(10) & 0xffff) << 16);
    }

    /**
     * A stored 0 or negative speed reads as 1.
     */
    public int buildSpeed() {
        return Math.max(1, data.get(11));
    }

    public int progressTicks() {
        return data.get(0);
    }

    public int durationTicks() {
        return data.get(1);
    }

    public int powerRemaining() {
        return (data.get(2) & 0xffff) | ((data.get(3) & 0xffff) << 16);
    }

    /**
     * Shift-click moves. A shipyard stack goes to the player slots, filling from the last slot
     * backward. A player stack goes to shipyard slots 0 to 4, since the end index is exclusive.
     * The method returns a copy of the stack as it was before the move, or EMPTY when nothing
     * moved.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return result;
        }

        ItemStack stack = slot.getItem();
        result = stack.copy();

        if (index < SHIPYARD_SLOTS) {
            if (!this.moveItemStackTo(stack, SHIPYARD_SLOTS, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!this.moveItemStackTo(stack, 0, SHIPYARD_SLOTS - 1, false)) {
            return ItemStack.EMPTY;
        }

        // An emptied source slot is set to EMPTY rather than left holding a zero-count stack.
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return result;
    }
}
