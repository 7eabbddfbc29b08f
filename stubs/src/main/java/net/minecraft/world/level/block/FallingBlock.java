// Stand-in for the game API: a block that falls when nothing holds it up (here it drops at once to the first support).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public abstract class FallingBlock extends Block {
    protected FallingBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected abstract com.mojang.serialization.MapCodec<? extends FallingBlock> codec();

    public static boolean isFree(BlockState state) { return state.isAir() || state.liquid() || state.canBeReplaced(); }

    @Override protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) { fall(state, level, pos); }

    @Override protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos neighborPos, boolean moved) { fall(state, level, pos); }

    /**
     * The block moves straight to its landing spot here, while the game schedules a tick and
     * spawns a falling block entity.
     */
    private void fall(BlockState state, Level level, BlockPos pos) {
        if (level.isClientSide || level.getBlockState(pos) != state) return;
        BlockPos landing = pos;
        while (landing.getY() > level.getMinBuildHeight() && isFree(level.getBlockState(landing.below()))) landing = landing.below();
        if (landing.equals(pos)) return;
        level.setBlock(pos, level.getFluidState(pos).createLegacyBlock(), UPDATE_ALL);
        level.setBlock(landing, state, UPDATE_ALL);
    }
}
