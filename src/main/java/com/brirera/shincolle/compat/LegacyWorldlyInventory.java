package com.brirera.shincolle.compat;

import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;

/**
 * The legacy {@code ISidedInventory} equivalent: a container whose slot access
 * depends on the side. The {@link WorldlyContainer} face checks delegate to the
 * legacy {@code canInsertItem}/{@code canExtractItem} methods.
 */
public interface LegacyWorldlyInventory extends LegacyInventory, WorldlyContainer {
	/** Legacy {@code canInsertItem(slot, stack, side)}. */
	boolean canInsertItem(int index, ItemStack stack, Direction side);

	/** Legacy {@code canExtractItem(slot, stack, side)}. */
	boolean canExtractItem(int index, ItemStack stack, Direction side);

	/**
	 * The face checks forward unchanged to the legacy methods, so implementers override
	 * canInsertItem and canExtractItem instead of these.
	 */
	@Override
	default boolean canPlaceItemThroughFace(int index, ItemStack stack, Direction side) {
		return canInsertItem(index, stack, side);
	}

	@Override
	default boolean canTakeItemThroughFace(int index, ItemStack stack, Direction side) {
		return canExtractItem(index, stack, side);
	}
}
