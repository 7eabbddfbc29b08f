/*
 * The same sand-like settings as the plain grudge block (hardness 1, resistance 200, light 1.0,
 * opacity 0), with faces hidden between neighbours of this same block.
 */
package com.brirera.shincolle.block;

import com.brirera.shincolle.compat.Material;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/** grudge XP block */
public class BlockGrudgeXP extends BasicBlock
{

	public static final String NAME = "BlockGrudgeXP";

	public BlockGrudgeXP()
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

	// as BlockGrudge: no faces between two blocks of this kind
	@Override
	public boolean skipRendering(BlockState state, BlockState adjacent, Direction side)
	{
		// Only this same block counts, so faces next to a plain grudge block still use the default
		// check.
		return adjacent.is(this) || super.skipRendering(state, adjacent, side);
	}

}
