/*
 * Block item for the admiral desk; the constructor calls ModBlocks.ADMIRAL_DESK.get(), so it must
 * run after that holder is bound.
 */
package com.brirera.shincolle.item;

import com.brirera.shincolle.init.ModBlocks;

import net.minecraft.world.item.BlockItem;

/** Places the admiral desk. */
public final class AdmiralDeskBlockItem extends BlockItem {
	public AdmiralDeskBlockItem() {
		super(ModBlocks.ADMIRAL_DESK.get(), new Properties());
	}
}
