package com.brirera.shincolle.block;

import com.brirera.shincolle.compat.LegacyBlockSetup;
import com.brirera.shincolle.compat.Material;
import com.brirera.shincolle.tileentity.BasicTileEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Base of the legacy blocks: the legacy name, the legacy setters and the legacy right-click hook. */
public class BasicBlock extends Block implements ILegacyBlock
{
	private String legacyName;

	public BasicBlock(Material material)
	{
		this(LegacyBlockSetup.props(material));
	}

	public BasicBlock(BlockBehaviour.Properties props)
	{
		super(props);
	}

	@Override
	public String getLegacyName()
	{
		return legacyName;
	}

	@Override
	public void setLegacyName(String name)
	{
		legacyName = name;
	}

	/** legacy right-click, reached through useWithoutItem with the main hand */
	public InteractionResult use(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit)
	{
		return InteractionResult.PASS;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit)
	{
		return use(state, level, pos, player, InteractionHand.MAIN_HAND, hit);
	}

	/** a legacy tile entity hears of its removal before the block entity goes */
	@Override
	public void onRemove(BlockState state, Level level, BlockPos pos, BlockState now, boolean moved)
	{
		if (!now.is(this) && level.getBlockEntity(pos) instanceof BasicTileEntity te) te.preRemoveSideEffects(pos, state);
		super.onRemove(state, level, pos, now, moved);
	}
}
