package com.brirera.shincolle.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Dismantles ships (see ship/ShipDismantling). In a crafting grid it comes back one point more
 * worn, or not at all once worn out.
 */
public final class DismantleHammerItem extends Item {
	public DismantleHammerItem() {
		super(new Properties().durability(20));
	}

	@Override
	public boolean hasCraftingRemainingItem(final ItemStack stack) {
		return true;
	}

	@Override
	public ItemStack getCraftingRemainingItem(final ItemStack stack) {
		final ItemStack worn = stack.copy();
		worn.setDamageValue(stack.getDamageValue() + 1);
		return worn.getDamageValue() >= worn.getMaxDamage() ? ItemStack.EMPTY : worn;
	}
}
