/*
 * Offers static helpers that container blocks share. They cover ticking block entities, dropping
 * inventory and signalling comparators on removal, opening a block entity's GUI, and telling a
 * real block change apart from a property change.
 */
package com.brirera.shincolle.block;

import com.brirera.shincolle.handler.GuiHandler;
import com.brirera.shincolle.tileentity.BasicTileEntity;
import com.brirera.shincolle.tileentity.ITickableTile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;

public final class LegacyContainerBlocks {

    private LegacyContainerBlocks() {}

    public static <T extends BlockEntity> BlockEntityTicker<T> ticker() {
        // Block entities that do not implement ITickableTile are ticked as no-ops.
        return (level, pos, state, be) -> {
            if (be instanceof ITickableTile t) t.update();
        };
    }

    public static void onRemove(Level world, BlockPos pos, Block block, boolean dropInv, boolean alert) {
        // Reads the block entity still at pos, so it must be called before that entity is removed
        // or nothing drops.
        BlockEntity tile = world.getBlockEntity(pos);
        if (dropInv && tile instanceof Container) {
            Containers.dropContents(world, pos, (Container) tile);
        }
        if (alert) {
            // Tells neighbouring comparators that the output signal may have changed.
            world.updateNeighbourForOutputSignal(pos, block);
        }
    }

    public static InteractionResult openGui(Level world, BlockPos pos, Player player) {
        if (world.isClientSide()) return InteractionResult.SUCCESS;
        // Sneaking players get PASS, so the held item can be used on the block instead.
        if (!player.isShiftKeyDown()) {
            BlockEntity tile = world.getBlockEntity(pos);
            // A negative GUI id marks a block entity that has no GUI.
            if (tile instanceof BasicTileEntity && ((BasicTileEntity) tile).getGuiIntID() >= 0) {
                GuiHandler.openGui(player, ((BasicTileEntity) tile).getGuiIntID(), world,
                        pos.getX(), pos.getY(), pos.getZ());
                return InteractionResult.CONSUME;
            }
        }
        return InteractionResult.PASS;
    }

    public static boolean stateChanged(BlockState state, BlockState newState) {
        // True only when the block type differs; a property change such as a level rewrite on the
        // same block gives false.
        return state.getBlock() != newState.getBlock();
    }
}
