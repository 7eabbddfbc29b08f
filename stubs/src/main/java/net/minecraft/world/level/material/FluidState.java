// Stand-in for the game API: a fluid with an amount (8 for a source) and whether it falls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid fluid, int amount, boolean falling) {
        this.fluid = fluid;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid getType() { return fluid; }

    public boolean isEmpty() { return fluid == Fluids.EMPTY; }

    public boolean isSource() { return fluid.isSource(this); }

    /** The fluid's shape: up to its height in the block. */
    public net.minecraft.world.phys.shapes.VoxelShape getShape(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return isEmpty() ? net.minecraft.world.phys.shapes.Shapes.empty() : net.minecraft.world.phys.shapes.Shapes.box(0, 0, 0, 1, getHeight(level, pos), 1);
    }

    public int getAmount() { return amount; }

    public boolean isFalling() { return falling; }

    public float getOwnHeight() { return amount / 9.0F; }

    /** Full height when the same fluid lies above, else its own height. */
    public float getHeight(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return fluid.isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : getOwnHeight();
    }

    public boolean is(Fluid other) { return fluid == other; }

    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }

    public BlockState createLegacyBlock() { return fluid.legacyBlock(this); }

    @Override public boolean equals(Object o) { return o instanceof FluidState s && s.fluid == fluid && s.amount == amount && s.falling == falling; }

    @Override public int hashCode() { return fluid.hashCode() * 31 + amount * 2 + (falling ? 1 : 0); }
}
