/*
 * A stasis capsule block in a plain or a gold variant, each a separate block instance whose GOLD
 * state is fixed by its constructor. Main-hand use on the server is handed to Stasis.use along
 * with the gold flag. When the capsule is replaced by a different block, Stasis.broken is called
 * so Stasis can react to its loss.
 */
package com.brirera.shincolle.block;

import com.brirera.shincolle.compat.LegacyBlockSetup;
import com.brirera.shincolle.story.Stasis;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/** stasis capsule, plain or gold: using it and removing it are handled by Stasis */
public class BlockStasisCapsule extends BasicBlock
{
	/**
	 * Each instance only ever uses the GOLD value given to its constructor, which also picks its
	 * name.
	 */
	public static final BooleanProperty GOLD = BooleanProperty.create("gold");

	public BlockStasisCapsule(boolean gold)
	{
		super(LegacyBlockSetup.copy(Blocks.IRON_BLOCK).strength(5, 6).lightLevel((state) -> 7));
		String name = gold ? "BlockStasisCapsuleGold" : "BlockStasisCapsule";
		setUnlocalizedName(name);
		setRegistryName(name);
		registerDefaultState(stateDefinition.any().setValue(GOLD, gold));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block,
			BlockState> b)
	{
		b.add(GOLD);
	}

	@Override
	public InteractionResult use(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit)
	{
		// Off-hand clicks pass, so the main hand's result stands and Stasis is not called twice.
		if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;

		// Both casts hold only on the server, so client clicks just report success.
		if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
			Stasis.use(sp, sl, pos, state.getValue(GOLD));
		}

		return InteractionResult.SUCCESS;
	}

	// tell Stasis when the capsule is replaced by another block
	@Override
	public void onRemove(BlockState state, Level level, BlockPos pos, BlockState now, boolean moved)
	{
		// A state change that leaves this same block in place does not count as removal, so Stasis
		// hears only about real replacement, and only on the server.
		if (!now.is(this) && level instanceof ServerLevel sl) {
			Stasis.broken(sl, pos);
		}
		// The parent's removal handling still runs in every case.
		super.onRemove(state, level, pos, now, moved);
	}

}
