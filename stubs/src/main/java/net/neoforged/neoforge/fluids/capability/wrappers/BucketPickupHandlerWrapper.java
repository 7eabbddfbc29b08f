// Stand-in for the NeoForge API: a source fluid block seen as a tank; draining 1000 mB picks the block up.
package net.neoforged.neoforge.fluids.capability.wrappers;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BucketPickup;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class BucketPickupHandlerWrapper implements IFluidHandler {
    private static final int BUCKET_VOLUME = 1000;
    protected final Player player;
    protected final BucketPickup bucketPickupHandler;
    protected final Level world;
    protected final BlockPos blockPos;

    public BucketPickupHandlerWrapper(Player player, BucketPickup bucketPickupHandler, Level world, BlockPos blockPos) {
        this.player = player;
        this.bucketPickupHandler = bucketPickupHandler;
        this.world = world;
        this.blockPos = blockPos;
    }

    @Override public int getTanks() { return 1; }

    @Override
    public FluidStack getFluidInTank(int tank) {
        if (tank != 0) return FluidStack.EMPTY;
        FluidState fluidState = world.getFluidState(blockPos);
        return fluidState.isEmpty() || !fluidState.isSource() ? FluidStack.EMPTY : new FluidStack(fluidState.getType(), BUCKET_VOLUME);
    }

    @Override public int getTankCapacity(int tank) { return BUCKET_VOLUME; }

    @Override public boolean isFluidValid(int tank, FluidStack stack) { return true; }

    @Override public int fill(FluidStack resource, FluidAction action) { return 0; }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || resource.getAmount() < BUCKET_VOLUME) return FluidStack.EMPTY;
        FluidStack contained = getFluidInTank(0);
        return !contained.isEmpty() && FluidStack.isSameFluid(contained, resource) ? drain(BUCKET_VOLUME, action) : FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        if (maxDrain < BUCKET_VOLUME) return FluidStack.EMPTY;
        FluidStack contained = getFluidInTank(0);
        if (contained.isEmpty()) return FluidStack.EMPTY;
        // Here the item that pickupBlock returns is ignored, and the stack read before the pickup
        // is reported as drained. NeoForge's wrapper instead builds its result from the bucket
        // that pickupBlock returns, and gives an empty stack when no bucket comes back.
        if (action.execute()) bucketPickupHandler.pickupBlock(player, world, blockPos, world.getBlockState(blockPos));
        return contained;
    }
}
