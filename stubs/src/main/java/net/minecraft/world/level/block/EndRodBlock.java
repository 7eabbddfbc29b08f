// Stand-in for the game API: an end rod, facing any way.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class EndRodBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    /**
     * The game's end rod defaults FACING to up; this constructor sets no default.
     */
    public EndRodBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }
}
