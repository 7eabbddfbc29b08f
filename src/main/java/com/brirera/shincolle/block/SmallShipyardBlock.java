/*
 * Places a shipyard turned toward its placer, with ACTIVE false at first and all drawing left to
 * the block entity renderer. Its block entity ticks only on the server. A click opens its menu,
 * with extra data written for the client. The legacy flag in that data comes from the construction
 * config at the moment of the click.
 */
package com.brirera.shincolle.block;

import com.brirera.shincolle.blockentity.SmallShipyardBlockEntity;
import com.brirera.shincolle.config.ShipConstructionConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** The small shipyard: faces its placer, shows ACTIVE while building and is drawn by its renderer. */
public final class SmallShipyardBlock extends Block implements EntityBlock {
	/**
	 * ACTIVE is a custom boolean. Its default of false is set in the constructor, and the
	 * placement method keeps that default.
	 */
	public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
	public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

	public SmallShipyardBlock() {
		super(BlockBehaviour.Properties.of().strength(3.0F).noOcclusion());
		registerDefaultState(defaultBlockState().setValue(ACTIVE, false));
	}

	@Override
	public void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
		// The two properties give 2 × 4 = 8 block states.
		builder.add(ACTIVE, FACING);
	}

	@Override
	public BlockState getStateForPlacement(final BlockPlaceContext context) {
		// Example: a player looking east places a shipyard facing west, toward the player.
		return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
	}

	@Override
	public RenderShape getRenderShape(final BlockState state) {
		// No block model is drawn; only the renderer shows the shipyard.
		return RenderShape.INVISIBLE;
	}

	@Override
	public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		return new SmallShipyardBlockEntity(pos, state);
	}

	@Override
	@Nullable
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
			final BlockEntityType<T> type) {
		// Construction advances only on the server, since the client gets no ticker.
		return level.isClientSide ? null : (tickLevel, pos, tickState, entity) -> SmallShipyardBlockEntity.serverTick(
				tickLevel, pos, tickState, (SmallShipyardBlockEntity) entity);
	}

	/** Opens the menu; the client reads the position and the legacy flag, in this order. */
	@Override
	public InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
			final Player player, final BlockHitResult hit) {
		if (!level.isClientSide && level.getBlockEntity(pos) instanceof SmallShipyardBlockEntity shipyard) {
			player.openMenu(shipyard, buffer -> {
				buffer.writeBlockPos(pos);
				// The legacy flag is the inverse of the deterministic setting. Example: when
				// deterministic() is true, false is written.
				buffer.writeBoolean(!ShipConstructionConfig.deterministic());
			});
		}
		// sidedSuccess gives SUCCESS on the client and CONSUME on the server.
		return InteractionResult.sidedSuccess(level.isClientSide);
	}
}
