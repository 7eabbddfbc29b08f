/*
 * A menu over a large shipyard's construction state, with 10 construction slots, 36 player slots
 * and 24 synced data slots. The server menu uses the block entity's construction and menuData. The
 * client menu uses a fresh LargeShipyardConstruction and blank data, both filled by normal slot
 * and data sync. Button ids are 0–1 to cycle the build type through
 * SmallShipyardMenu.nextBuildType, 2 to toggle the inventory mode, 3–6 to select a material, and
 * 100–131 for moveMaterial, with the material and button packed by moveButton.
 */
package com.brirera.shincolle.menu;

import com.brirera.shincolle.blockentity.LargeShipyardBlockEntity;
import com.brirera.shincolle.construction.LargeShipyardConstruction;
import com.brirera.shincolle.init.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

public final class LargeShipyardMenu extends AbstractContainerMenu {
	public static final int BUTTON_SHIP = 0;
	public static final int BUTTON_EQUIP = 1;
	public static final int BUTTON_INV_MODE = 2;
	public static final int BUTTON_SELECT_BASE = 3;
	public static final int BUTTON_MOVE_BASE = 100;

	private static final int SHIPYARD_SLOTS = 10;

	@Nullable
	private final LargeShipyardBlockEntity shipyard;
	private final LargeShipyardConstruction construction;
	private final ContainerData data;

	public static LargeShipyardMenu clientMenu(
			int id, Inventory inventory, FriendlyByteBuf buffer) {
		// The position is only consumed; the client menu keeps a null shipyard.
		buffer.readBlockPos();
		return new LargeShipyardMenu(id, inventory, null,
				new LargeShipyardConstruction(), new SimpleContainerData(24));
	}

	public LargeShipyardMenu(int id, Inventory inventory, LargeShipyardBlockEntity shipyard) {
		this(id, inventory, shipyard, shipyard.construction(), shipyard.menuData());
	}

	private LargeShipyardMenu(int id, Inventory playerInventory,
			@Nullable LargeShipyardBlockEntity shipyard,
			LargeShipyardConstruction construction,
			ContainerData data) {
		super(ModMenus.LARGE_SHIPYARD.get(), id);
		this.shipyard = shipyard;
		this.construction = construction;
		this.data = data;
		checkContainerDataCount(data, 24);
		addDataSlots(data);

		// Slot 0 sits alone at (168, 51). Slots 1–9 form a row at y 116 with x = 7 + slot * 18, so
		// slot 1 at x 25 lines up with the first inventory column.
		addSlot(new SlotItemHandler(construction.inventory(),
				0, 168, 51));
		for (int slot = 1; slot < SHIPYARD_SLOTS; slot++) {
			addSlot(new SlotItemHandler(construction.inventory(),
					slot, 7 + slot * 18, 116));
		}

		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				addSlot(new Slot(playerInventory,
						column + row * 9 + 9, 25 + column * 18, 141 + row * 18));
			}
		}
		for (int column = 0; column < 9; column++) {
			addSlot(new Slot(playerInventory, column, 25 + column * 18, 199));
		}
	}

	@Override
	public boolean stillValid(Player player) {
		// The client menu has no shipyard, so it never closes itself.
		if (this.shipyard == null) {
			return true;
		}
		BlockPos pos = this.shipyard.getBlockPos();
		// Closes once the block entity is removed, the structure is no longer formed, or the
		// player is more than 8 blocks (64 squared) from the block centre.
		return !this.shipyard.isRemoved()
				&& this.shipyard.formed()
				&& player.distanceToSqr(
				pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= 64.0D;
	}

	@Override
	public boolean clickMenuButton(Player player, int id) {
		if (!stillValid(player)) {
			return false;
		}
		if (id == BUTTON_SHIP || id == BUTTON_EQUIP) {
			this.construction.setBuildType(
					SmallShipyardMenu.nextBuildType(this.construction.buildType(), id == BUTTON_SHIP));
		} else if (id == BUTTON_INV_MODE) {
			this.construction.setInvMode(this.construction.invMode() == 0 ? 1 : 0);
		} else if (id >= BUTTON_SELECT_BASE
				&& id < BUTTON_SELECT_BASE + 4) {
			this.construction.setSelectMat(id - BUTTON_SELECT_BASE);
		} else if (id >= BUTTON_MOVE_BASE
				&& id < BUTTON_MOVE_BASE + 4 * 8) {
			// Example: id 117 gives 17 / 8 = material 2 and 17 % 8 = button 1, the inverse of
			// moveButton(2, 1) = 100 + 16 + 1.
			this.construction.moveMaterial((id - BUTTON_MOVE_BASE) / 8,
					(id - BUTTON_MOVE_BASE) % 8);
		} else {
			return false;
		}
		return true;
	}

	public static int moveButton(int material, int button) {
		return BUTTON_MOVE_BASE + material * 8 + button;
	}

	/**
	 * Same low/high split as in the other menus: index holds bits 0–15 and index + 1 holds bits
	 * 16–31.
	 */
	private int wide(int index) {
		return (this.data.get(index) & 0xFFFF)
				| ((this.data.get(index + 1) & 0xFFFF) << 16);
	}

	public int powerConsumed() { return wide(0); }
	public int powerRemained() { return wide(2); }

	public int powerGoal() { return wide(4); }
	public int buildType() { return this.data.get(6); }
	public int invMode() { return this.data.get(7); }
	public int matBuild(int material) { return this.data.get(8 + material); }
	/**
	 * Stocks are 32-bit pairs at 12–19, while build amounts at 8–11 use one slot each. Material 3,
	 * for example, reads indices 18 and 19.
	 */
	public int matStock(int material) { return wide(12 + material * 2); }
	public int maxPower() { return wide(20); }
	/**
	 * Reads as at least 1 even while index 22 is still 0, as on a freshly created client menu.
	 */
	public int buildSpeed() { return Math.max(1, this.data.get(22)); }
	public int selectMat() { return this.data.get(23); }

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		Slot slot = this.slots.get(index);
		if (!slot.hasItem()) {
			return ItemStack.EMPTY;
		}
		ItemStack stack = slot.getItem();
		ItemStack result = stack.copy();
		// Construction slots empty into the player slots, and slot 0 fills from the end. Player
		// items go only to slots 1–9, never to slot 0.
		if (index < SHIPYARD_SLOTS) {
			if (!moveItemStackTo(stack, SHIPYARD_SLOTS, this.slots.size(), index == 0)) {
				return ItemStack.EMPTY;
			}
		} else if (!moveItemStackTo(stack, 1, SHIPYARD_SLOTS, false)) {
			return ItemStack.EMPTY;
		}
		if (stack.isEmpty()) {
			slot.set(ItemStack.EMPTY);
		} else {
			slot.setChanged();
		}
		// Returns the pre-move copy. EMPTY is returned above when nothing could move.
		return result;
	}
}
