/*
 * Defines a block built on sand material and set up through the legacy setters, harvestable with a
 * pickaxe at level 0 and highly blast resistant.
 */
package com.brirera.shincolle.block;

import com.brirera.shincolle.compat.Material;

public class BlockVolBlock extends BasicBlock
{
    
    public static final String NAME = "BlockVolBlock";
	
	public BlockVolBlock()
    {
        super(Material.SAND);
        this.setUnlocalizedName(NAME);
        this.setRegistryName(NAME);
        this.setHarvestLevel("pickaxe", 0);
		this.setHardness(3.0F);
		this.setLightLevel(1.0F);
		this.setResistance(200.0F);
	}
	
}
