/*
 * A falling sand-like block dug with any shovel tier, with hardness 0.8 and sand sounds.
 */
package com.brirera.shincolle.block;

import com.brirera.shincolle.compat.Material;

import net.minecraft.world.level.block.SoundType;

/**
 * Polymetal gravel, a falling block.
 */
public class BlockPolymetalGravel extends BasicBlockFalling
{

	public static final String NAME = "BlockPolymetalGravel";

	public BlockPolymetalGravel()
	{
		super(Material.SAND);
		setUnlocalizedName(NAME);
		setRegistryName(NAME);
		setHarvestLevel("shovel", 0);
		setHardness(0.8F);
		setSoundType(SoundType.SAND);
	}

}
