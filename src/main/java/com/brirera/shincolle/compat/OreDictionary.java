package com.brirera.shincolle.compat;

import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for the removed legacy {@code OreDictionary}: ore ids are derived from the item's tags.
 */
public final class OreDictionary {

	private OreDictionary() {
	}

	/** One id per item tag (the hash of the tag location); empty for a null or empty stack. */
	public static int[] getOreIDs(ItemStack stack) {
		if (stack != null && !stack.isEmpty()) {
			// Equal tags give equal ids, so two stacks sharing a tag share an id; order follows
			// the tag stream.
			return stack.typeHolder().tags().mapToInt(tag -> tag.location().hashCode()).toArray();
		}
		return new int[0];
	}
}
