package com.brirera.shincolle.item;

import net.minecraft.world.item.Item;

/** Carried in a ship's cargo, it saves the ship from one lethal hit (see RepairGoddessTransaction). */
public final class RepairGoddessItem extends Item {
	public RepairGoddessItem() {
		super(new Properties());
	}
}
