// Stand-in for the game API: a skull on the floor, in one of 16 rotations.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class SkullBlock extends Block {
    public static final IntegerProperty ROTATION = BlockStateProperties.ROTATION_16;

    public SkullBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(ROTATION); }
}
