// Stand-in for the game API: one superflat layer: a block and its height.
package net.minecraft.world.level.levelgen.flat;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class FlatLayerInfo {
    private final Block block;
    private final int height;

    public FlatLayerInfo(int height, Block block) {
        this.height = height;
        this.block = block;
    }

    public BlockState getBlockState() { return block.defaultBlockState(); }

    @Override public String toString() { return height + "*" + block; }
}
