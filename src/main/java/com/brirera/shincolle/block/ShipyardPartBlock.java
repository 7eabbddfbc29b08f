/*
 * One class makes two blocks, and the master flag picks between them. The core gets the shipyard
 * block entity, the server ticker and the click that forms the structure or opens the menu. A
 * frame part gets a plain part entity and passes clicks on. Both share the MBS state, where 0
 * means unformed. Removing any part that is joined to a master resets the structure at that
 * master.
 */
package com.brirera.shincolle.block;

import com.brirera.shincolle.blockentity.LargeShipyardBlockEntity;
import com.brirera.shincolle.blockentity.PolymetalBlockEntity;
import com.brirera.shincolle.blockentity.ShipyardPartBlockEntity;
import com.brirera.shincolle.construction.ShipRecycle;
import com.brirera.shincolle.item.StackData;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A block of the large shipyard: the polymetal frame, or with {@code master} the compressed grudge
 * core that forms the structure, runs the build and carries its materials when broken.
 */
public final class ShipyardPartBlock extends Block implements EntityBlock {
	/**
	 * Besides the block entity and ticker, this flag also chooses the sound: stone for the core,
	 * metal for the frame.
	 */
	private final boolean master;

	public ShipyardPartBlock(final boolean master) {
		super(BlockBehaviour.Properties.of().strength(3.0F).sound(master ? SoundType.STONE : SoundType.METAL));
		this.master = master;
		// The block starts with MBS 0, meaning not part of a formed structure.
		registerDefaultState(defaultBlockState().setValue(LargeShipyardStructure.MBS, 0));
	}

	@Override
	public void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(LargeShipyardStructure.MBS);
	}

	/** A formed part is drawn by the shipyard renderer instead. */
	@Override
	public RenderShape getRenderShape(final BlockState state) {
		// Example: MBS 0 draws the normal model; any other value draws nothing.
		return state.getValue(LargeShipyardStructure.MBS) == 0 ? RenderShape.MODEL : RenderShape.INVISIBLE;
	}

	@Override
	public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		return master ? new LargeShipyardBlockEntity(pos, state) : new PolymetalBlockEntity(pos, state);
	}

	@Override
	@Nullable
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
			final BlockEntityType<T> type) {
		// Frame parts never tick, and the core ticks only on the server.
		return !master || level.isClientSide ? null
				: (tickLevel, pos, tickState, entity) -> LargeShipyardBlockEntity.serverTick(tickLevel, pos, tickState,
						(LargeShipyardBlockEntity) entity);
	}

	/** The core forms the structure when it can, and opens the shipyard menu once formed. */
	@Override
	public InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
			final Player player, final BlockHitResult hit) {
		// A frame part returns PASS, so the click goes on to other handling instead of being used
		// here.
		if (!master) return InteractionResult.PASS;
		if (!level.isClientSide && level.getBlockEntity(pos) instanceof LargeShipyardBlockEntity shipyard) {
			// Forming and opening are separate clicks. The click that forms the structure does not
			// open the menu. If the core can neither form nor is formed, the click still reports
			// success but changes nothing.
			if (!shipyard.formed() && LargeShipyardStructure.canForm(level, pos)) {
				LargeShipyardStructure.form(level, pos);
			} else if (shipyard.formed()) {
				player.openMenu(shipyard, buffer -> buffer.writeBlockPos(pos));
			}
		}
		return InteractionResult.sidedSuccess(level.isClientSide);
	}

	/** A core placed from a dropped stack gets back the materials and fuel it carried. */
	@Override
	public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state,
			@Nullable final LivingEntity placer, final ItemStack stack) {
		// A stack without data gives null, so nothing is restored. If the fuel key is missing,
		// getInt reads 0.
		final CompoundTag data = StackData.get(stack);
		if (data != null && level.getBlockEntity(pos) instanceof LargeShipyardBlockEntity shipyard) {
			shipyard.construction().restore(ShipRecycle.carriedMaterials(stack), data.getInt("fuel"));
		}
	}

	/** Removing any joined part undoes the whole structure. */
	@Override
	public void onRemove(final BlockState state, final Level level, final BlockPos pos, final BlockState newState,
			final boolean moved) {
		// The reset runs only when the block itself changes. A state change on the same block,
		// such as MBS being set while forming, does not undo the structure. Parts that have no
		// master are skipped.
		if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof ShipyardPartBlockEntity part
				&& part.masterPos() != null) {
			LargeShipyardStructure.reset(level, part.masterPos());
		}
		// super.onRemove runs last so the block entity can still be looked up above.
		super.onRemove(state, level, pos, newState, moved);
	}
}
