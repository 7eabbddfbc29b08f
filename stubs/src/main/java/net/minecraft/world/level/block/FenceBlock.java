// Stand-in for the game API: a fence.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Lacks the game's neighbour connection and lead-tying logic.
 */
public class FenceBlock extends CrossCollisionBlock {

    public FenceBlock(BlockBehaviour.Properties properties) { super(properties); }
}
