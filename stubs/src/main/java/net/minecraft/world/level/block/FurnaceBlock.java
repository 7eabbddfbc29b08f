// Stand-in for the game API: the furnace, whose block entity cooks on the server's ticks.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * This block has no facing or lit state here, while the game's furnace has both.
 */
public class FurnaceBlock extends Block implements EntityBlock {
    public FurnaceBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new FurnaceBlockEntity(pos, state); }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide ? null : (at, pos, blockState, entity) -> {
            if (entity instanceof AbstractFurnaceBlockEntity furnace) AbstractFurnaceBlockEntity.serverTick(at, pos, blockState, furnace);
        };
    }
}
