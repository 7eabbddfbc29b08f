/*
 * Turns a block into its placeable item, using default item properties.
 */
package com.brirera.shincolle.block;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Item of a legacy block. */
public class BasicItemBlock extends BlockItem
{
	public BasicItemBlock(Block block)
	{
		super(block, new Item.Properties());
	}
}
