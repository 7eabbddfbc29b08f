/*
 * Registers a plain item with default properties and no behavior of its own.
 */
package com.brirera.shincolle.item;

import net.minecraft.world.item.Item;

/** 彈藥本體 */
public final class AmmoItem extends Item {
	public AmmoItem() {
		super(new Properties());
	}
}
