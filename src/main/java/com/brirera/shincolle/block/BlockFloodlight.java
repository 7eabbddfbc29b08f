/*
 * A floodlight block that always gives light level 15 and has a boolean HANGING state. The state
 * is chosen at placement by which face was clicked. HANGING picks between two outline shapes, a
 * lamp on a post or a lamp on a stem up to the ceiling. Each floodlight owns a
 * TileEntityFloodlight block entity that ticks only on the server, through the shared ticker from
 * LegacyContainerBlocks.
 */
package com.brirera.shincolle.block;

import com.brirera.shincolle.compat.LegacyBlockSetup;
import com.brirera.shincolle.tileentity.TileEntityFloodlight;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** floodlight, standing or hanging (when placed against a ceiling) */
public class BlockFloodlight extends BasicBlock implements EntityBlock
{
	public static final String NAME = "BlockFloodlight";
	public static final BooleanProperty HANGING = BlockStateProperties.HANGING;
	/**
	 * In 1/16-block units: the lamp spans 3 to 13 horizontally and 5 to 14 in height, standing on
	 * a 4-pixel-wide post from 0 to 5.
	 */
	private static final VoxelShape STANDING = Shapes.or(Block.box(3, 5, 3, 13, 14, 13), Block.box(6, 0, 6, 10, 5, 10));
	/**
	 * The hanging lamp sits lower, from 2 to 11, and a stem from 11 to 16 reaches the block above.
	 */
	private static final VoxelShape HUNG = Shapes.or(Block.box(3, 2, 3, 13, 11, 13), Block.box(6, 11, 6, 10, 16, 10));

	public BlockFloodlight()
	{
		super(LegacyBlockSetup.copy(Blocks.LANTERN).strength(2, 6).lightLevel((state) -> 15).noOcclusion());
		// A floodlight is standing unless placement sets HANGING.
		registerDefaultState(stateDefinition.any().setValue(HANGING, false));
		setUnlocalizedName(NAME);
		setRegistryName(NAME);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
	{
		builder.add(HANGING);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext ctx)
	{
		// Clicking the underside of a block (the DOWN face) places the lamp hanging; any other
		// face places it standing.
		return defaultBlockState().setValue(HANGING, ctx.getClickedFace() == Direction.DOWN);
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx)
	{
		return state.getValue(HANGING) ? HUNG : STANDING;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state)
	{
		return new TileEntityFloodlight(pos, state);
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type)
	{
		// Clients get no ticker, so the block entity ticks only on the server.
		return level.isClientSide() ? null : LegacyContainerBlocks.ticker();
	}

}
