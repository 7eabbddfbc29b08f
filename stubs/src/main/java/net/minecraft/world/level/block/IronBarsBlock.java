// Stand-in for the game API: iron bars or a glass pane.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class IronBarsBlock extends CrossCollisionBlock {

    public IronBarsBlock(BlockBehaviour.Properties properties) { super(properties); }
}
