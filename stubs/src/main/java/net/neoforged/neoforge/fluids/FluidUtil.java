// Stand-in for the NeoForge API: finding fluid handlers and moving fluid between them.
package net.neoforged.neoforge.fluids;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public final class FluidUtil {
    private FluidUtil() {}

    public static Optional<IFluidHandlerItem> getFluidHandler(ItemStack stack) {
        return Optional.ofNullable(Capabilities.FluidHandler.ITEM.getCapability(stack, null));
    }

    public static Optional<IFluidHandler> getFluidHandler(Level level, BlockPos pos, Direction side) {
        return Optional.ofNullable(Capabilities.FluidHandler.BLOCK.getCapability(level, pos, null, null, side));
    }

    /** Moves up to maxAmount from source to destination (only with doTransfer); the fluid moved. */
    public static FluidStack tryFluidTransfer(IFluidHandler fluidDestination, IFluidHandler fluidSource, int maxAmount, boolean doTransfer) {
        FluidStack drainable = fluidSource.drain(maxAmount, IFluidHandler.FluidAction.SIMULATE);
        if (!drainable.isEmpty()) return tryFluidTransfer_Internal(fluidDestination, fluidSource, drainable, doTransfer);
        return FluidStack.EMPTY;
    }

    private static FluidStack tryFluidTransfer_Internal(IFluidHandler fluidDestination, IFluidHandler fluidSource, FluidStack drainable, boolean doTransfer) {
        int fillableAmount = fluidDestination.fill(drainable, IFluidHandler.FluidAction.SIMULATE);
        if (fillableAmount > 0) {
            drainable.setAmount(fillableAmount);
            if (doTransfer) {
                FluidStack drained = fluidSource.drain(drainable, IFluidHandler.FluidAction.EXECUTE);
                if (!drained.isEmpty()) {
                    drained.setAmount(fluidDestination.fill(drained, IFluidHandler.FluidAction.EXECUTE));
                    return drained;
                }
            } else {
                return drainable;
            }
        }
        return FluidStack.EMPTY;
    }
}
