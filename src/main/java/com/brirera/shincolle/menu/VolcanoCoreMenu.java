/*
 * The container menu for the volcano core places the core's fuel slots above the player's
 * inventory and reads four synced integers for power, the switch state and the working state. The
 * server copy wraps the block entity's own fuel handler and data. The client copy starts with an
 * empty handler and a plain data array, which slot sync and data sync then fill. Button clicks act
 * only where a core is present.
 */
package com.brirera.shincolle.menu;

import com.brirera.shincolle.blockentity.VolcanoCoreBlockEntity;
import com.brirera.shincolle.config.VolcanoCoreConfig;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Slot order: 0–8 the fuel grid, 9–35 the main inventory and 36–44 the hotbar. Button 0 switches
 * the core on or off.
 */
public final class VolcanoCoreMenu extends AbstractContainerMenu {
	/**
	 * Null on the client copy that clientMenu builds.
	 */
	@Nullable
	private final VolcanoCoreBlockEntity core;
	private final ContainerLevelAccess access;
	private final ContainerData data;

	public static VolcanoCoreMenu clientMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
		// The position only moves the buffer on; the client copy is filled by data sync.
		buffer.readBlockPos();
		return new VolcanoCoreMenu(id, inventory, null, new ItemStackHandler(VolcanoCoreBlockEntity.FUEL_SLOTS),
				ContainerLevelAccess.NULL, new SimpleContainerData(VolcanoCoreBlockEntity.DATA_COUNT));
	}

	public VolcanoCoreMenu(int id, Inventory inventory, VolcanoCoreBlockEntity core) {
		this(id, inventory, core, core.fuel(), ContainerLevelAccess.create(core.getLevel(), core.getBlockPos()),
				core.menuData());
	}

	private VolcanoCoreMenu(int id, Inventory inventory, @Nullable VolcanoCoreBlockEntity core, IItemHandler fuel,
			ContainerLevelAccess access, ContainerData data) {
		super(ModMenus.VOLCANO_CORE.get(), id);
		this.core = core;
		this.access = access;
		this.data = data;
		// Fails at once if the data holds fewer than DATA_COUNT values; the getters below read
		// indices 0 to 3.
		checkContainerDataCount(data, VolcanoCoreBlockEntity.DATA_COUNT);
		// Registers the values for sync, so the client's SimpleContainerData mirrors the server's.
		addDataSlots(data);
		for (int slot = 0; slot < VolcanoCoreBlockEntity.FUEL_SLOTS; slot++) {
			// Lays out the fuel slots in rows of three from x 62, y 17; slot 4 is column 1, row 1,
			// which puts it at x 80, y 35.
			addSlot(new SlotItemHandler(fuel, slot, 62 + slot % 3 * 18, 17 + slot / 3 * 18));
		}
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				// Inventory index column + row * 9 + 9 skips hotbar indices 0 to 8, so row 0,
				// column 0 is inventory slot 9, drawn at x 8, y 84.
				addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
			}
		}
		for (int column = 0; column < 9; column++) {
			// The hotbar comes last, at y 142, so it takes the final nine menu indices.
			addSlot(new Slot(inventory, column, 8 + column * 18, 142));
		}
	}

	@Override
	public boolean stillValid(Player player) {
		// Checks that the block at the stored position is still the volcano core and that the
		// player is close enough; with ContainerLevelAccess.NULL on the client, the check passes.
		return stillValid(this.access, player, ModBlocks.VOLCANO_CORE.get());
	}

	@Override
	public boolean clickMenuButton(Player player, int id) {
		// Only the server copy has a core to switch.
		if (id != 0 || this.core == null) {
			return false;
		}
		this.core.toggleSwitch();
		return true;
	}

	/** Power arrives as low and high 16-bit halves. */
	public int remainingPower() {
		// Masking each half with 0xFFFF drops any sign extension; for example, 0x86A0 in slot 0
		// and 0x0001 in slot 1 give 0x186A0, which is 100000.
		return (this.data.get(0) & 0xFFFF) | ((this.data.get(1) & 0xFFFF) << 16);
	}

	public int maxPower() {
		// Read from the local config, not from the synced data.
		return VolcanoCoreConfig.maxPower();
	}

	public boolean switchedOn() {
		return this.data.get(2) != 0;
	}

	public boolean working() {
		return this.data.get(3) != 0;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		Slot slot = this.slots.get(index);
		if (!slot.hasItem()) {
			return ItemStack.EMPTY;
		}
		ItemStack stack = slot.getItem();
		ItemStack result = stack.copy();
		int fuelSlots = VolcanoCoreBlockEntity.FUEL_SLOTS;
		// A shift-click from a fuel slot fills the player slots from the end, so the hotbar comes
		// first; a shift-click from a player slot fills the fuel grid from the front. If nothing
		// moves, the method returns EMPTY, which ends the caller's repeat loop.
		if (index < fuelSlots ? !moveItemStackTo(stack, fuelSlots, this.slots.size(), true)
				: !moveItemStackTo(stack, 0, fuelSlots, false)) {
			return ItemStack.EMPTY;
		}
		// moveItemStackTo shrinks the stack in place; an emptied slot is cleared, otherwise it is
		// marked changed so the remainder is saved and synced.
		if (stack.isEmpty()) {
			slot.set(ItemStack.EMPTY);
		} else {
			slot.setChanged();
		}
		return result;
	}
}
