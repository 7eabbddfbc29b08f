/*
 * Block item for the small shipyard; the constructor calls ModBlocks.SMALL_SHIPYARD.get(), so it
 * must run after that holder is bound.
 */
package com.brirera.shincolle.item;

import com.brirera.shincolle.init.ModBlocks;

import net.minecraft.world.item.BlockItem;

/** Places the small shipyard. */
public final class SmallShipyardBlockItem extends BlockItem {
	public SmallShipyardBlockItem() {
		super(ModBlocks.SMALL_SHIPYARD.get(), new Properties());
	}
}
