/*
 * Registers a plain material item with default properties and no behavior.
 */
package com.brirera.shincolle.item;

import net.minecraft.world.item.Item;

public final class GrudgeItem extends Item {
	public GrudgeItem() {
		super(new Properties());
	}
}
