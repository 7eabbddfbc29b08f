/*
 * A sand-like block with hardness 1, resistance 200, a light setting of 1.0 and light opacity 0,
 * dug with any shovel tier.
 */
package com.brirera.shincolle.block;

import com.brirera.shincolle.compat.Material;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/** grudge block */
public class BlockGrudge extends BasicBlock
{

	public static final String NAME = "BlockGrudge";

	public BlockGrudge()
	{
		super(Material.SAND);
		setUnlocalizedName(NAME);
		setRegistryName(NAME);
		setHarvestLevel("shovel", 0);
		setHardness(1F);
		setLightLevel(1.0F);
		setResistance(200F);
		setSoundType(SoundType.SAND);
		setLightOpacity(0);
	}

	// no faces rendered between two blocks of this kind
	@Override
	public boolean skipRendering(BlockState state, BlockState adjacent, Direction side)
	{
		// adjacent.is(this) matches only this exact block, so faces next to other grudge blocks
		// fall through to the default check.
		return adjacent.is(this) || super.skipRendering(state, adjacent, side);
	}

}
