package com.brirera.shincolle.item;

import net.minecraft.world.item.Item;

/** Raises the level of the ship it is used on (see TrainingBookTransaction). */
public final class TrainingBookItem extends Item {
	public TrainingBookItem() {
		super(new Properties());
	}
}
