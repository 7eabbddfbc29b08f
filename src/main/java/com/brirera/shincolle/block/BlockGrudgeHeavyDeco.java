/*
 * A sand-like decoration block dug with any shovel tier, with hardness 3, resistance 300 and a
 * light setting of 1.0.
 */
package com.brirera.shincolle.block;

import com.brirera.shincolle.compat.Material;

import net.minecraft.world.level.block.SoundType;

/** heavy grudge decoration block */
public class BlockGrudgeHeavyDeco extends BasicBlock
{

	public static final String NAME = "BlockGrudgeHeavyDeco";

	public BlockGrudgeHeavyDeco()
	{
		super(Material.SAND);
		setUnlocalizedName(NAME);
		setRegistryName(NAME);
		setHarvestLevel("shovel", 0);
		setHardness(3F);
		setLightLevel(1.0F);
		setResistance(300F);
		setSoundType(SoundType.SAND);
	}

}
