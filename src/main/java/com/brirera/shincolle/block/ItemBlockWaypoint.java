/*
 * Places its block wherever the player is looking when using the item, not on the face passed to
 * useOn. On the server it ray-traces up to 6 blocks and checks edit permission. It then moves to
 * the neighbouring cell if the hit block cannot be replaced, and places the block with its
 * placement hook, sound and item cost. An entity hit fails the use; misses and client calls fall
 * back to the inherited use, whose result becomes pass or fail.
 */
package com.brirera.shincolle.block;

import com.brirera.shincolle.utility.EntityHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class ItemBlockWaypoint extends BasicItemBlock {

    public ItemBlockWaypoint(Block block) {
        super(block);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level world, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // Delegates to the overload that takes the stack explicitly.
        return use(held, world, player, hand);
    }

    public InteractionResultHolder<ItemStack> use(ItemStack stack, Level world,
                                                  Player player, InteractionHand hand) {
        if (!world.isClientSide()) {
            HitResult hitobj = EntityHelper.getMouseoverTarget(world, player, 6D, true, false, false);

            // A miss can still be a BlockHitResult, so the type check ensures an actual block was
            // hit.
            if (hitobj instanceof BlockHitResult bhit && hitobj.getType() == HitResult.Type.BLOCK) {
                BlockPos pos = bhit.getBlockPos();
                Direction side = bhit.getDirection();

                // canPlayerEdit
                if (!player.mayUseItemAt(pos, side, stack)) {
                    return InteractionResultHolder.pass(stack);
                }

                // A solid target sends placement to the cell in front of the hit face; clicking
                // the top of stone at y=64 aims at y=65.
                if (!world.getBlockState(pos).canBeReplaced()) {
                    pos = pos.relative(side);
                }

                // Checked again because the neighbouring cell may itself be occupied.
                if (!stack.isEmpty() && world.getBlockState(pos).canBeReplaced()) {
                    BlockHitResult placeHit = new BlockHitResult(bhit.getLocation(), side, pos, false);
                    BlockPlaceContext ctx = new BlockPlaceContext(player, hand, stack, placeHit);
                    BlockState state = getBlock().getStateForPlacement(ctx);
                    // Flag 11 combines neighbour updates, sending the change to clients and an
                    // immediate re-render; a null placement state or a refused setBlock skips
                    // everything below.
                    if (state != null && world.setBlock(pos, state, 11)) {
                        // Direct setBlock skips the usual block-item placement, so the block's
                        // setPlacedBy hook is called by hand.
                        getBlock().setPlacedBy(world, pos, state, player, stack);
                        SoundType soundtype = state.getSoundType();
                        world.playSound(null, pos, soundtype.getPlaceSound(), SoundSource.BLOCKS,
                                (soundtype.getVolume() + 1.0F) / 2.0F, soundtype.getPitch() * 0.8F);
                        if (!player.getAbilities().instabuild) stack.shrink(1);
                    }
                    // Success is returned even when setBlock failed or no state was found.
                    return InteractionResultHolder.success(stack);
                }
            } else if (hitobj != null && hitobj.getType() == HitResult.Type.ENTITY) {
                return InteractionResultHolder.fail(stack);
            }
        }

        InteractionResult r = super.use(world, player, hand).getResult();
        // Any inherited result other than PASS, including success, is reported as fail.
        return r == InteractionResult.PASS ? InteractionResultHolder.pass(stack) : InteractionResultHolder.fail(stack);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Passing here makes a click on a block face fall through to use(), so the ray-traced path
        // is the only way this item places.
        return InteractionResult.PASS;
    }
}
