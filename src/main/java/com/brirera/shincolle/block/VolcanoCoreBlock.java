/*
 * Places a glowing core block whose block entity ticks on both sides, each through its own static
 * method. A server-side click opens the block entity's menu and sends the block position with it.
 */
package com.brirera.shincolle.block;

import com.brirera.shincolle.blockentity.VolcanoCoreBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

/** The volcano core: ticks on both sides (work on the server, steam on the client) and opens its menu. */
public final class VolcanoCoreBlock extends Block implements EntityBlock {
	public VolcanoCoreBlock() {
		// A hardness of 3 keeps the block quick to mine, while a blast resistance of 200 lets it
		// survive most explosions. It always gives light level 15.
		super(BlockBehaviour.Properties.of().mapColor(MapColor.NETHER).strength(3.0F, 200.0F).lightLevel(state -> 15));
	}

	@Override
	public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		return new VolcanoCoreBlockEntity(pos, state);
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
			final BlockEntityType<T> type) {
		// Unlike the other blocks with tickers, this one returns a ticker on the client too. Each
		// side gets its own lambda, so client code never reaches serverTick.
		return level.isClientSide
				? (tickLevel, pos, tickState, entity) -> VolcanoCoreBlockEntity.clientTick(tickLevel, pos, tickState,
						(VolcanoCoreBlockEntity) entity)
				: (tickLevel, pos, tickState, entity) -> VolcanoCoreBlockEntity.serverTick(tickLevel, pos, tickState,
						(VolcanoCoreBlockEntity) entity);
	}

	@Override
	public InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
			final Player player, final BlockHitResult hit) {
		if (!level.isClientSide && level.getBlockEntity(pos) instanceof VolcanoCoreBlockEntity core) {
			// The block position goes into the buffer so the client menu can find this core.
			player.openMenu(core, buffer -> buffer.writeBlockPos(pos));
		}
		return InteractionResult.sidedSuccess(level.isClientSide);
	}
}
