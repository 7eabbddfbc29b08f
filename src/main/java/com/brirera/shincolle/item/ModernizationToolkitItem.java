package com.brirera.shincolle.item;

import net.minecraft.world.item.Item;

/** Upgrades one random stat of the ship it is used on (see PlayableShipEntity). */
public final class ModernizationToolkitItem extends Item {
	public ModernizationToolkitItem() {
		super(new Properties());
	}
}
