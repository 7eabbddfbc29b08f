/*
 * A plain iron-material block that any pickaxe tier can mine (harvest level 0), with hardness 3.
 */
package com.brirera.shincolle.block;

import com.brirera.shincolle.compat.Material;

/** abyssium block */
public class BlockAbyssium extends BasicBlock
{

	public static final String NAME = "BlockAbyssium";

	public BlockAbyssium()
	{
		super(Material.IRON);
		setUnlocalizedName(NAME);
		setRegistryName(NAME);
		setHarvestLevel("pickaxe", 0);
		setHardness(3F);
	}

}
