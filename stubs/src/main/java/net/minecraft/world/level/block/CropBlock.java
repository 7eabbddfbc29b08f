// Stand-in for the game API: a crop growing through its ages.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class CropBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    /**
     * The game's crop sets AGE to 0 in its default state; this constructor sets nothing.
     */
    public CropBlock(BlockBehaviour.Properties properties) { super(properties); }

    public BlockState getStateForAge(int age) { return defaultBlockState().setValue(AGE, age); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AGE); }
}
