// Stand-in for the game API: a fluid with a source form and a flowing form.
package net.minecraft.world.level.material;

import java.util.function.Supplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public class FlowingFluid extends Fluid {
    private final boolean source;
    private final Supplier<FlowingFluid> sourceFluid;
    private final Supplier<FlowingFluid> flowingFluid;
    private final Supplier<Item> bucket;
    private final Supplier<Block> block;

    public FlowingFluid(boolean source, Supplier<FlowingFluid> sourceFluid, Supplier<FlowingFluid> flowingFluid, Supplier<Item> bucket, Supplier<Block> block) {
        this.source = source;
        this.sourceFluid = sourceFluid;
        this.flowingFluid = flowingFluid;
        this.bucket = bucket;
        this.block = block;
    }

    public Fluid getSource() { return sourceFluid.get(); }

    public FluidState getSource(boolean falling) { return new FluidState(sourceFluid.get(), 8, falling); }

    public FluidState getFlowing(int amount, boolean falling) { return new FluidState(flowingFluid.get(), amount, falling); }

    @Override public Item getBucket() { return bucket.get(); }

    @Override public boolean isSame(Fluid other) { return other == sourceFluid.get() || other == flowingFluid.get(); }

    @Override public boolean isSource(FluidState state) { return source; }

    @Override protected BlockState createLegacyBlock(FluidState state) {
        // Amounts are capped at 7 here, so a flowing amount of 8 gives level 1 (9 when falling),
        // where the game caps at 8 and gives 0 (8 when falling).
        int level = state.isSource() ? 0 : 8 - Math.min(state.getAmount(), 7) + (state.isFalling() ? 8 : 0);
        return block.get().defaultBlockState().setValue(LiquidBlock.LEVEL, Math.min(level, 15));
    }
}
