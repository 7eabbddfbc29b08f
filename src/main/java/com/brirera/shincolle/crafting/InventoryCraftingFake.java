/*
 * Wraps the vanilla transient crafting grid so recipes can be matched without an open screen,
 * adding older-style accessors that forward to the container's own methods.
 */
package com.brirera.shincolle.crafting;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;

public class InventoryCraftingFake extends TransientCraftingContainer
{

	public InventoryCraftingFake(int w, int h)
	{
		// The shared DUMMY_MENU stands in for a real menu, and its slotsChanged does nothing.
		super(DUMMY_MENU, w, h);
	}

	public ItemStack getStackInSlot(int i) { return i >= getContainerSize() ? ItemStack.EMPTY : getItem(i); }

	public ItemStack getStackInRowAndColumn(int row, int col)
	{
		// Row is bounded by the width and col by the height; with width 3, row 1 and col 2 give
		// slot 7.
		if (row >= 0 && row < getWidth() && col >= 0 && col < getHeight()) return getStackInSlot(row + col * getWidth());
		return ItemStack.EMPTY;
	}

	public ItemStack decrStackSize(int i, int amt) { return removeItem(i, amt); }

	/**
	 * Null is stored as ItemStack.EMPTY.
	 */
	public void setInventorySlotContents(int i, ItemStack is) { setItem(i, is == null ? ItemStack.EMPTY : is); }

	public void clear() { clearContent(); }

	/** placeholder menu for this throwaway grid; its callbacks do nothing */
	private static final AbstractContainerMenu DUMMY_MENU = new AbstractContainerMenu(null, -1)
	{
		public boolean stillValid(Player player) { return false; }

		public void slotsChanged(Container container) {}

		public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
	};
}
