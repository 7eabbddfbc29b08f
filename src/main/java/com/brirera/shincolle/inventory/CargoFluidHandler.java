/*
 * Presents the fluid containers held in a cargo inventory as one fluid handler with a flat list of
 * tanks. Tank indexes run through the slots in order, each container adding its own tank count.
 * Filling and draining work on a one-item copy of a container, then place the changed container
 * back in its slot or, when it cannot stay there, into another slot that accepts it. Simulated
 * actions follow the same steps but skip the final write.
 */
package com.brirera.shincolle.inventory;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** Exposes inserted fluid containers as one combined fluid handler. */
public final class CargoFluidHandler implements IFluidHandler {
    private final IItemHandlerModifiable inventory;

    public CargoFluidHandler(IItemHandlerModifiable inventory) { this.inventory = inventory; }

    @Override
    public int getTanks() {
        int total = 0;
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            // Each slot is looked at as a single item, so a stack of several identical containers
            // adds the tanks of only one of them.
            ItemStack stack = inventory.getStackInSlot(slot).copyWithCount(1);
            total += FluidUtil.getFluidHandler(stack).map(IFluidHandler::getTanks).orElse(0);
        }
        return total;
    }

    private record Tank(IFluidHandler handler, int tank) {}

    /**
     * Maps a combined index to a slot's handler and a local tank. Example: slot 0 has 2 tanks and
     * slot 2 has 3; index 3 is not below 2, so it drops to 1 and resolves to tank 1 of slot 2's
     * container. Indexes beyond the total throw.
     */
    private Tank tank(int wanted) {
        if (wanted < 0) throw new IndexOutOfBoundsException("Cargo fluid tank index outside available item tanks");
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            IFluidHandlerItem handler = FluidUtil.getFluidHandler(inventory.getStackInSlot(slot).copyWithCount(1)).orElse(null);
            if (handler == null) continue;
            if (wanted < handler.getTanks()) return new Tank(handler, wanted);
            wanted -= handler.getTanks();
        }
        throw new IndexOutOfBoundsException("Cargo fluid tank index outside available item tanks");
    }

    @Override public FluidStack getFluidInTank(int index) { var t = tank(index); return t.handler().getFluidInTank(t.tank()).copy(); }
    @Override public int getTankCapacity(int index) { var t = tank(index); return t.handler().getTankCapacity(t.tank()); }
    @Override public boolean isFluidValid(int index, FluidStack stack) { var t = tank(index); return t.handler().isFluidValid(t.tank(), stack); }

    /**
     * Keeps the container in its own slot when that slot holds just one item and the new container
     * is empty or allowed there; otherwise looks for the first other slot that would take the
     * whole result in a simulated insert, or returns -1 when none will.
     */
    private int outputSlot(int source, ItemStack output) {
        if (inventory.getStackInSlot(source).getCount() == 1 && (output.isEmpty() || inventory.isItemValid(source, output))) return source;
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            if (slot != source && inventory.insertItem(slot, output, true).isEmpty()) return slot;
        }
        return -1;
    }

    /** Replaces the source container in place, or moves one item out and stores the result elsewhere. */
    private void commit(int source, int destination, ItemStack output) {
        if (source == destination) inventory.setStackInSlot(source, output);
        else {
            // Removes one container from the source stack and puts its changed copy into the
            // destination.
            inventory.extractItem(source, 1, false);
            inventory.insertItem(destination, output, false);
        }
    }

    @Override
    public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
        if (resource.isEmpty()) return 0;
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            ItemStack copy = inventory.getStackInSlot(slot).copyWithCount(1);
            IFluidHandlerItem handler = FluidUtil.getFluidHandler(copy).orElse(null);
            if (handler == null) continue;
            // The copy is filled for real because it is not yet in the inventory; whether the
            // change is kept depends only on the commit below.
            int accepted = handler.fill(resource, IFluidHandler.FluidAction.EXECUTE);
            if (accepted <= 0) continue;
            int out = outputSlot(slot, handler.getContainer());
            // A slot is skipped, and the next container tried, when the result has nowhere to go
            // or one item cannot be taken from the source.
            if (out < 0 || inventory.extractItem(slot, 1, true).isEmpty()) continue;
            if (action.execute()) commit(slot, out, handler.getContainer());
            // Returns after the first container that accepts any fluid, so one call fills at most
            // one container even if the rest of the resource is left over.
            return accepted;
        }
        return 0;
    }

    @Override
    public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
        if (resource.isEmpty()) return FluidStack.EMPTY;
        return drain(resource, resource.getAmount(), action);
    }

    @Override public FluidStack drain(int amount, IFluidHandler.FluidAction action) { return drain(null, amount, action); }

    /**
     * Shared by both public drain methods: a null resource drains any fluid up to amount,
     * otherwise only fluid matching resource. Like fill, it stops at the first container that
     * gives anything, so a request larger than one container returns only that container's share.
     */
    private FluidStack drain(FluidStack resource, int amount, IFluidHandler.FluidAction action) {
        if (amount <= 0) return FluidStack.EMPTY;
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            ItemStack copy = inventory.getStackInSlot(slot).copyWithCount(1);
            IFluidHandlerItem handler = FluidUtil.getFluidHandler(copy).orElse(null);
            if (handler == null) continue;
            FluidStack drained = resource == null
                ? handler.drain(amount, IFluidHandler.FluidAction.EXECUTE)
                : handler.drain(resource, IFluidHandler.FluidAction.EXECUTE);
            if (drained.isEmpty()) continue;
            int out = outputSlot(slot, handler.getContainer());
            if (out < 0 || inventory.extractItem(slot, 1, true).isEmpty()) continue;
            if (action.execute()) commit(slot, out, handler.getContainer());
            return drained;
        }
        return FluidStack.EMPTY;
    }
}
