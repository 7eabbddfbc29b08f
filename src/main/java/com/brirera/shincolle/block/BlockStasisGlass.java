/*
 * A glass-like block that cannot be broken (strength -1) and gives light level 5. It has no
 * collision shape, so entities pass through it.
 */
package com.brirera.shincolle.block;

import com.brirera.shincolle.compat.LegacyBlockSetup;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** stasis glass: unbreakable, see-through, glowing, and without collision */
public class BlockStasisGlass extends BasicBlock
{
	public BlockStasisGlass()
	{
		// noOcclusion keeps the faces of neighbouring blocks visible through the glass.
		super(LegacyBlockSetup.copy(Blocks.GLASS).strength(-1F, 3600000F).noOcclusion()
				.lightLevel((s) -> 5));
		setUnlocalizedName("BlockStasisGlass");
		setRegistryName("BlockStasisGlass");
	}

	@Override
	public VoxelShape getCollisionShape(BlockState state, BlockGetter level,
			BlockPos pos, CollisionContext ctx)
	{
		// The empty shape affects only collision, so movement ignores the block.
		return Shapes.empty();
	}

}
