/*
 * A crane configuration menu with 18 ghost filter slots, the 27 main inventory slots, the 9 hotbar
 * slots and 20 synced integer data slots. On the server the data is a live view over the block
 * entity. On the client a blank SimpleContainerData is filled by vanilla data sync and decoded by
 * the accessors. Button ids from the screen reach clickMenuButton, which changes the crane, and
 * filter clicks are caught in clicked and written to the crane instead of going through the slots.
 * Values wider than 16 bits are split into low and high halves because data slots travel as
 * shorts.
 */
package com.brirera.shincolle.menu;

import com.brirera.shincolle.blockentity.CraneBlockEntity;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModMenus;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

public final class CraneMenu extends AbstractContainerMenu {
	public static final int BUTTON_ACTIVE = 0;
	public static final int BUTTON_DIRECTION = 1;
	public static final int BUTTON_STOP_MODE = 2;
	public static final int BUTTON_NBT = 3;
	public static final int BUTTON_TAGS = 4;
	public static final int BUTTON_LIQUID = 5;
	public static final int BUTTON_ENERGY = 6;
	public static final int BUTTON_REDSTONE = 7;
	public static final int BUTTON_ITEMS = 8;

	private static final int FILTER_SLOTS = 18;
	private static final int DATA_COUNT = 20;

	private final CraneBlockEntity crane;
	private final ContainerLevelAccess access;
	private final ContainerData data;

	public static CraneMenu clientMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
		// The position is read only to consume it. The client menu has no block entity, so crane
		// is null and the filters are a throwaway 18-slot handler.
		buf.readBlockPos();
		return new CraneMenu(id, inventory, null, new ItemStackHandler(FILTER_SLOTS), ContainerLevelAccess.NULL, new SimpleContainerData(DATA_COUNT));
	}

	public CraneMenu(int id, Inventory inventory, CraneBlockEntity crane) {
		this(id, inventory, crane, crane.filters(), ContainerLevelAccess.create(crane.getLevel(), crane.getBlockPos()), serverData(crane));
	}

	private CraneMenu(int id, Inventory inventory, CraneBlockEntity crane, ItemStackHandler filters, ContainerLevelAccess access, ContainerData data) {
		super(ModMenus.CRANE.get(), id);
		this.crane = crane;
		this.access = access;
		this.data = data;
		// Fails at construction if the data holds fewer than 20 values, since the accessors read
		// indices up to 19.
		checkContainerDataCount(data, DATA_COUNT);
		addDataSlots(data);

		// Filters 0–8 form a row at y 65 and 9–17 a row at y 96, so menu slot index equals filter
		// index for 0–17, which clicked depends on.
		for (int i = 0; i < 9; i++) {
			addSlot(new GhostSlot(filters, i, 8 + i * 18, 65));
		}
		for (int i = 0; i < 9; i++) {
			addSlot(new GhostSlot(filters, i + 9, 8 + i * 18, 96));
		}

		// Main inventory indices 9–35 become menu slots 18–44, and the hotbar loop below adds
		// indices 0–8 as menu slots 45–53.
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 119 + row * 18));
			}
		}

		for (int column = 0; column < 9; column++) {
			addSlot(new Slot(inventory, column, 8 + column * 18, 177));
		}
	}

	@Override
	public boolean stillValid(Player player) {
		// On the client the access is ContainerLevelAccess.NULL, whose evaluate yields the default
		// true, and crane is null, so the client menu never closes itself here.
		return stillValid(this.access, player, ModBlocks.CRANE.get()) && (this.crane == null || this.crane.isUsableBy(player));
	}

	@Override
	public boolean clickMenuButton(Player player, int button) {
		// Only the server menu has a crane, so presses change state there alone, and the new
		// values come back to the client through the data slots.
		if (this.crane == null || !stillValid(player)) {
			return false;
		}
		switch (button) {
			case BUTTON_ACTIVE -> this.crane.toggleActive();
			case BUTTON_DIRECTION -> this.crane.toggleDirection();
			case BUTTON_STOP_MODE -> this.crane.cycleStopMode();
			case BUTTON_NBT -> this.crane.toggleCheckNbt();
			case BUTTON_TAGS -> this.crane.toggleCheckTags();
			case BUTTON_LIQUID -> this.crane.resources().cycleLiquid();
			case BUTTON_ENERGY -> this.crane.resources().cycleEnergy();
			case BUTTON_REDSTONE -> this.crane.resources().cycleRedstone();
			case BUTTON_ITEMS -> this.crane.resources().toggleItems();
			default -> {
				return false;
			}
		}
		return true;
	}

	@Override
	public void clicked(int slot, int button, ClickType clickType, Player player) {
		// The carried stack is copied with its count capped at 64 and handed to setFilter together
		// with the right-button flag, so the cursor stack is never consumed. An empty cursor
		// stores EMPTY into that filter.
		if (slot >= 0 && slot < FILTER_SLOTS && this.crane != null) {
			ItemStack carried = getCarried();
			ItemStack filter = carried.isEmpty() ? ItemStack.EMPTY : carried.copy();
			if (!filter.isEmpty()) {
				filter.setCount(Math.min(64, filter.getCount()));
			}
			this.crane.setFilter(slot, filter, button == 1);
			return;
		}
		super.clicked(slot, button, clickType, player);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		return ItemStack.EMPTY;
	}

	public boolean active() { return this.data.get(0) != 0; }
	public int direction() { return this.data.get(1); }
	public int stopMode() { return this.data.get(2); }
	public boolean checkNbt() { return this.data.get(3) != 0; }
	public boolean checkTags() { return this.data.get(4) != 0; }
	public int liquidMode() { return this.data.get(7); }
	public int energyMode() { return this.data.get(8); }
	public int redstoneMode() { return this.data.get(9); }
	public boolean itemsEnabled() { return this.data.get(10) != 0; }
	/**
	 * Example: a fluid amount of 70000 is sent as 4464 at index 11 and 1 at index 12, and 4464 |
	 * (1 << 16) gives 70000 again.
	 */
	private int wide(int lowIndex) { return (this.data.get(lowIndex) & 0xFFFF) | ((this.data.get(lowIndex + 1) & 0xFFFF) << 16); }
	public int fluidAmount() { return wide(11); }
	public int fluidCapacity() { return wide(13); }
	public int energyAmount() { return wide(15); }
	public int energyCapacity() { return wide(17); }
	public Component fluidName() {
		// Slot 19 holds the fluid's registry id, sent whole. A 1000-unit stack is built only to
		// get its display name.
		return fluidAmount() == 0
				? Component.translatable("gui.shincolle.crane.empty")
				: new FluidStack(BuiltInRegistries.FLUID.byId(this.data.get(19)), 1000).getDisplayName();
	}
	public boolean negative(int slot) {
		// The 18-bit mask is rebuilt from 16 bits at index 5 and 2 bits at index 6. For slot 17,
		// the bit comes from bit 1 of index 6.
		int mask = (this.data.get(5) & 0xFFFF) | ((this.data.get(6) & 3) << 16);
		return (mask & (1 << slot)) != 0;
	}

	/**
	 * Every get recomputes its value from the crane, and set ignores writes, so the block entity
	 * stays the only source of these numbers.
	 */
	private static ContainerData serverData(final CraneBlockEntity crane) {
		return new ContainerData() {
			@Override
			public int get(int index) {
				return switch (index) {
					case 0 -> crane.isActive() ? 1 : 0;
					case 1 -> crane.direction().ordinal();
					case 2 -> crane.stopMode();
					case 3 -> crane.checkNbt() ? 1 : 0;
					case 4 -> crane.checkTags() ? 1 : 0;
					case 5 -> negativeMask(crane) & 0xFFFF;
					// Keeps only bits 16 and 17, the two filters beyond the first 16.
					case 6 -> (negativeMask(crane) >>> 16) & 3;
					case 7 -> crane.resources().liquidMode();
					case 8 -> crane.resources().energyMode();
					case 9 -> crane.resources().redstoneMode();
					case 10 -> crane.resources().itemsEnabled() ? 1 : 0;
					case 11 -> crane.resources().fluid().getFluidAmount() & 0xFFFF;
					case 12 -> crane.resources().fluid().getFluidAmount() >>> 16;
					case 13 -> crane.resources().fluid().getCapacity() & 0xFFFF;
					case 14 -> crane.resources().fluid().getCapacity() >>> 16;
					case 15 -> crane.resources().energy().getEnergyStored() & 0xFFFF;
					case 16 -> crane.resources().energy().getEnergyStored() >>> 16;
					case 17 -> crane.resources().energy().getMaxEnergyStored() & 0xFFFF;
					case 18 -> crane.resources().energy().getMaxEnergyStored() >>> 16;
					case 19 -> BuiltInRegistries.FLUID.getId(crane.resources().fluid().getFluid().getFluid());
					default -> 0;
				};
			}

			@Override
			public void set(int index, int value) {
			}

			@Override
			public int getCount() {
				return DATA_COUNT;
			}
		};
	}

	/**
	 * Bit i is set when filter i is negative, which covers all 18 filters in bits 0–17.
	 */
	private static int negativeMask(CraneBlockEntity crane) {
		int mask = 0;
		for (int i = 0; i < FILTER_SLOTS; i++) {
			if (crane.negativeFilter(i)) {
				mask |= 1 << i;
			}
		}
		return mask;
	}

	/**
	 * Refuses both placing and pickup, so vanilla transfers can never move items into or out of a
	 * filter, and filter contents change only through setFilter.
	 */
	private static final class GhostSlot extends SlotItemHandler {
		private GhostSlot(ItemStackHandler handler, int index, int x, int y) {
			super(handler, index, x, y);
		}

		@Override
		public boolean mayPlace(ItemStack stack) {
			return false;
		}

		@Override
		public boolean mayPickup(Player player) {
			return false;
		}
	}
}
