/*
 * Declares one breakBlock callback for blocks, taking the level, position and old block state.
 */
package com.brirera.shincolle.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface LegacyBreakBlock {
    void breakBlock(Level world, BlockPos pos, BlockState state);
}
