// Stand-in for the game API: a see-through full block (glass).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class TransparentBlock extends Block {

    public TransparentBlock(BlockBehaviour.Properties properties) { super(properties); }
}
