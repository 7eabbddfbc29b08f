/*
 * Holds a crane's fluid tank, energy capacitor and mode switches, and each tick moves fluid and
 * energy between an external block entity, this buffer and a docked ship's cargo. Every state
 * change calls the supplied changed callback. tick performs the transfers, and canDepart replays
 * the same routes as simulations to decide whether the ship may leave. signal, tickSignal,
 * setWorking and departed drive the redstone output. External blocks that have no fluid or energy
 * capability are reached through a wrapper over their modifiable item inventory.
 */
package com.brirera.shincolle.blockentity;

import com.brirera.shincolle.config.LogisticsConfig;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.inventory.CargoEnergyHandler;
import com.brirera.shincolle.inventory.CargoFluidHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

/** Tank, capacitor and mode settings carried by a construction crane. */
public final class CraneResources
{
    /**
     * Called after every change to tank contents, stored energy, modes or signal state.
     */
    private final Runnable changed;
    private final FluidTank fluid;
    private final EnergyStorage energy;
    /**
     * Modes run 0 to 2, and liquidMode and energyMode share the meaning. 0 is off. 1 loads the
     * ship: external block into the buffer, then buffer into the ship. 2 unloads it: ship into the
     * buffer, then buffer out to the external block.
     */
    private int liquidMode;
    private int energyMode;
    /**
     * 0 gives no output, 1 pulses after departure, 2 outputs while working.
     */
    private int redstoneMode;
    private boolean itemsEnabled = true;
    /**
     * Remaining ticks of the departure pulse; 0 means no pulse.
     */
    private int pulse;
    private boolean working;
    /**
     * Fluid allowance for the ship transfer, carried between ticks, topped up by the ship's rate
     * each tick and reduced by what actually moved.
     */
    private int fluidCredit;

    public CraneResources(Runnable changed)
    {
        this.changed = changed;
        // The second argument, 16,000 × 128 = 2,048,000, is passed as the default capacity.
        this.fluid = new FluidTank(LogisticsConfig.value(LogisticsConfig.FLUID_CAPACITY, 16_000 * 128))
        {
            @Override
            protected void onContentsChanged()
            {
                // Fires on every fill or drain that changes the tank contents.
                changed.run();
            }
        };
        // The default of 10,000 × 16,000 = 160,000,000 still fits in an int.
        this.energy = new EnergyStorage(LogisticsConfig.value(LogisticsConfig.ENERGY_CAPACITY, 10_000 * 16000))
        {
            // Keep stored energy even when it exceeds the configured capacity.
            @Override
            public void deserializeNBT(HolderLookup.Provider registries, Tag tag)
            {
                super.deserializeNBT(registries, tag);
                // Example: loading 200,000,000 stored against a 160,000,000 capacity raises
                // capacity to 200,000,000, so later extraction sees the whole amount.
                this.capacity = Math.max(this.capacity, this.energy);
            }

            @Override
            public int receiveEnergy(int amount, boolean simulate)
            {
                int accepted = super.receiveEnergy(amount, simulate);
                // Simulated or zero transfers do not signal a change, so the probing in canDepart
                // never fires the callback.
                if (!simulate && accepted > 0)
                    changed.run();
                return accepted;
            }

            @Override
            public int extractEnergy(int amount, boolean simulate)
            {
                int extracted = super.extractEnergy(amount, simulate);
                if (!simulate && extracted > 0)
                    changed.run();
                return extracted;
            }
        };
    }

    public FluidTank fluid() { return this.fluid; }
    public IEnergyStorage energy() { return this.energy; }
    public int liquidMode() { return liquidMode; }
    public int energyMode() { return energyMode; }
    public int redstoneMode() { return redstoneMode; }
    public boolean itemsEnabled() { return itemsEnabled; }

    public void cycleLiquid()
    {
        // Cycles 0 → 1 → 2 → 0. The credit is cleared so allowance built up in one direction is
        // not spent in the other.
        liquidMode = (liquidMode + 1) % 3;
        fluidCredit = 0;
        changed.run();
    }
    public void cycleEnergy()
    {
        energyMode = (energyMode + 1) % 3;
        changed.run();
    }
    public void cycleRedstone()
    {
        redstoneMode = (redstoneMode + 1) % 3;
        changed.run();
    }
    public void toggleItems()
    {
        itemsEnabled = !itemsEnabled;
        changed.run();
    }

    /**
     * Returns the redstone output of the selected redstone mode: during the
     * departure pulse in mode 1, while working in mode 2.
     */
    public int signal()
    {
        // Output is either full strength 15 or nothing; mode 0 never outputs.
        return (redstoneMode == 1 && pulse > 0) || (redstoneMode == 2 && working) ? 15 : 0;
    }

    /** Counts the departure pulse down. */
    public void tickSignal()
    {
        // The callback fires only on the tick the pulse reaches zero and the output drops to 0,
        // not on every countdown step.
        if (pulse > 0 && --pulse == 0)
            changed.run();
    }

    /** Records whether the crane is working, which drives working-mode redstone. */
    public void setWorking(boolean working)
    {
        // An unchanged value skips the callback, so this can be called every tick.
        if (this.working != working)
        {
            this.working = working;
            changed.run();
        }
    }

    /** Clears the working state and, in pulse mode, starts the 18-tick departure pulse. */
    public void departed()
    {
        working = false;
        if (redstoneMode == 1)
            pulse = 18;
        changed.run();
    }

    /**
     * Queries the block entity's own position, first with no side and then each of the six faces
     * in Direction order, and returns the first non-null handler. Returns null when the block
     * entity is null, has no level, or exposes nothing.
     */
    public static <T> T capability(BlockEntity be, BlockCapability<T, Direction> type)
    {
        if (be == null || be.getLevel() == null)
            return null;

        Level level = be.getLevel();
        BlockPos pos = be.getBlockPos();
        T result = level.getCapability(type, pos, be.getBlockState(), be, null);
        if (result != null) return result;
        for (Direction side : Direction.values())
        {
            result = level.getCapability(type, pos, be.getBlockState(), be, side);
            if (result != null) return result;
        }
        return null;
    }

    /** Fluid handler of the external block, falling back to its item inventory. */
    private static IFluidHandler externalFluid(BlockEntity be)
    {
        IFluidHandler direct = capability(be, Capabilities.FluidHandler.BLOCK);
        if (direct != null) return direct;
        IItemHandler items = capability(be, Capabilities.ItemHandler.BLOCK);
        // Only a modifiable inventory can be wrapped. A read-only item handler gives null, as does
        // a block with neither capability.
        return items instanceof IItemHandlerModifiable mutable ? new CargoFluidHandler(mutable) : null;
    }

    /** Energy handler of the external block, falling back to its item inventory. */
    private static IEnergyStorage externalEnergy(BlockEntity be)
    {
        IEnergyStorage direct = capability(be, Capabilities.EnergyStorage.BLOCK);
        if (direct != null) return direct;
        IItemHandler items = capability(be, Capabilities.ItemHandler.BLOCK);
        return items instanceof IItemHandlerModifiable mutable ? new CargoEnergyHandler(mutable) : null;
    }

    /** Energy view over the ship's equipment and cargo. */
    private static IEnergyStorage shipEnergy(PlayableShipEntity ship)
    {
        // Equipment slots come first in the combined view, then cargo.
        return new CargoEnergyHandler(new CombinedInvWrapper(ship.equipment(), ship.cargo()));
    }

    /** Moves resources one transfer quantum in the configured directions. */
    public void tick(BlockEntity external, PlayableShipEntity ship)
    {
        if (liquidMode != 0)
        {
            IFluidHandler pair = externalFluid(external);
            if (pair != null)
            {
                // FluidUtil.tryFluidTransfer takes the destination first. Mode 1 pulls up to
                // 64,000 per tick from the external block into the tank; mode 2 pushes up to
                // 16,000 out of the tank.
                if (liquidMode == 1)
                    FluidUtil.tryFluidTransfer(fluid, pair, 16_000 * 4, true);
                else
                    FluidUtil.tryFluidTransfer(pair, fluid, 16_000, true);
            }

            // The ship leg runs only when the ship's fluid rate is positive.
            if (ship != null && ship.logistics().transferRate(false) > 0)
            {
                int rate = ship.logistics().transferRate(false);
                // Credit grows by the rate but is capped at the larger of 1,000 and the rate. With
                // rate 250 and nothing moving, it goes 250, 500, 750, 1,000 and stays there; with
                // rate 4,000 it never exceeds 4,000. The long sum avoids overflow until the cap
                // brings it back into int range.
                fluidCredit = (int) Math.min(Math.max(1_000L, rate), fluidCredit + (long) rate);
                CargoFluidHandler hold = new CargoFluidHandler(ship.cargo());
                FluidStack moved;
                if (liquidMode == 1) // Fill the ship's cargo from the tank.
                    moved = FluidUtil.tryFluidTransfer(hold, fluid, fluidCredit, true);
                else                 // Drain the ship's cargo into the tank.
                    moved = FluidUtil.tryFluidTransfer(fluid, hold, fluidCredit, true);
                // Only fluid that actually moved is spent, so a blocked transfer keeps its credit
                // for later ticks.
                fluidCredit -= moved.getAmount();
                // In unload mode the tank is emptied to the external block a second time, after
                // the hold drained into it, freeing room for the next tick.
                if (liquidMode == 2 && pair != null)
                    FluidUtil.tryFluidTransfer(pair, fluid, 16_000, true);
            }
        }

        if (energyMode != 0)
        {
            IEnergyStorage pair = externalEnergy(external);
            if (pair != null)
            {
                // Both directions with the external block move up to 64,000 per tick.
                if (energyMode == 1)
                    transferEnergy(energy, pair, 16_000 * 4, true);
                else
                    transferEnergy(pair, energy, 16_000 * 4, true);
            }

            if (ship != null)
            {
                IEnergyStorage battery = shipEnergy(ship);
                // No positive check is needed here, since transferEnergy returns 0 for a rate of 0
                // or less.
                int rate = ship.logistics().transferRate(true);
                if (energyMode == 1)
                    transferEnergy(battery, energy, rate, true);
                else
                    transferEnergy(energy, battery, rate, true);
                // The same second push as the fluid unload path, passing energy just taken from
                // the ship on to the external block.
                if (energyMode == 2 && pair != null)
                    transferEnergy(pair, energy, 16_000 * 4, true);
            }
        }
    }

    /**
     * Moves energy from from into to and returns the amount received. The amount is first sized by
     * simulating both sides, so only what the receiver accepts is extracted. Example: amount
     * 1,000, a source holding 500 and a receiver with room for 300 give a simulated 300, and 300
     * moves. With execute false it only reports that figure. Returns 0 for a non-positive amount
     * or when either side refuses its direction.
     */
    public static int transferEnergy(IEnergyStorage to, IEnergyStorage from,
            int amount, boolean execute)
    {
        if (amount <= 0 || !to.canReceive() || !from.canExtract())
            return 0;
        int simulated = to.receiveEnergy(from.extractEnergy(amount, true), true);
        if (!execute)
            return simulated;
        int extracted = from.extractEnergy(simulated, false);
        int accepted = to.receiveEnergy(extracted, false);
        // If the real receive takes less than the real extract, the difference goes back to the
        // source rather than being lost.
        if (accepted < extracted)
            from.receiveEnergy(extracted - accepted, false);
        return accepted;
    }

    /** Checks, without moving anything, whether the transfers are done for the given stop mode. */
    public boolean canDepart(BlockEntity external, PlayableShipEntity ship, int stopMode)
    {
        // Stop mode 1 waits until the destination is full, stop mode 2 until the source and the
        // crane buffer are empty, and any other value until nothing more can move. A resource is
        // skipped when its mode is 0 or the ship's rate for it is 0 or less. ship must be non-null
        // whenever a mode is non-zero.
        if (liquidMode != 0 && ship.logistics().transferRate(false) > 0)
        {
            CargoFluidHandler hold = new CargoFluidHandler(ship.cargo());
            IFluidHandler pair = externalFluid(external);
            // Mode 1 loads the hold from the external block and mode 2 unloads the hold into it.
            // pair, and so destination or source, is null when the external block has no usable
            // handler.
            IFluidHandler destination = liquidMode == 1 ? hold : pair;
            IFluidHandler source = liquidMode == 1 ? pair : hold;
            if (stopMode == 1)
            {
                // The fluid tested against the destination is what the buffer could pass on next,
                // or, when the buffer is empty, what the source could supply.
                FluidStack content = fluid.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
                if (content.isEmpty() && source != null)
                    content = source.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
                if (destination != null)
                {
                    if (!content.isEmpty())
                    {
                        if (destination.fill(content, IFluidHandler.FluidAction.SIMULATE) > 0)
                            return false;
                    }
                    else
                    {
                        // With nothing to test, the destination counts as done only when every
                        // tank is at capacity; a destination with zero tanks passes.
                        for (int i = 0; i < destination.getTanks(); i++)
                            if (destination.getFluidInTank(i).getAmount()
                                    < destination.getTankCapacity(i))
                                return false;
                    }
                }
                // When unloading, fluid still in the buffer also holds the ship.
                if (liquidMode == 2 && !fluid.isEmpty())
                    return false;
            }
            else if (stopMode == 2)
            {
                if (source != null && !source.drain(Integer.MAX_VALUE,
                        IFluidHandler.FluidAction.SIMULATE).isEmpty())
                    return false;
                if (!fluid.isEmpty())
                    return false;
            }
            else
            {
                // Loading is unfinished if the buffer can still fill the hold, or if the buffer is
                // empty and the external block's fluid could still fit in the hold.
                if (liquidMode == 1 && (!FluidUtil.tryFluidTransfer(
                        hold, fluid, Integer.MAX_VALUE, false).isEmpty()
                        || (fluid.isEmpty() && pair != null
                        && !FluidUtil.tryFluidTransfer(
                                hold, pair, Integer.MAX_VALUE, false).isEmpty())))
                    return false;
                // Unloading is unfinished if the hold can still drain into the buffer, or if the
                // hold still has fluid and the buffer can still push up to 16,000 out to make
                // room.
                if (liquidMode == 2 && (!FluidUtil.tryFluidTransfer(
                        fluid, hold, Integer.MAX_VALUE, false).isEmpty()
                        || (!hold.drain(Integer.MAX_VALUE,
                                IFluidHandler.FluidAction.SIMULATE).isEmpty()
                        && pair != null && !FluidUtil.tryFluidTransfer(
                                pair, fluid, 16_000, false).isEmpty())))
                    return false;
            }
        }

        if (energyMode != 0 && ship.logistics().transferRate(true) > 0)
        {
            IEnergyStorage battery = shipEnergy(ship);
            IEnergyStorage pair = externalEnergy(external);
            IEnergyStorage destination = energyMode == 1 ? battery : pair;
            IEnergyStorage source = energyMode == 1 ? pair : battery;
            if (stopMode == 1)
            {
                // A destination below its maximum holds the ship; unloading also waits for the
                // capacitor to empty.
                if (destination != null
                        && destination.getEnergyStored() < destination.getMaxEnergyStored())
                    return false;
                if (energyMode == 2 && energy.getEnergyStored() > 0)
                    return false;
            }
            else if (stopMode == 2)
            {
                // Anything the source could still give, or energy left in the capacitor, holds the
                // ship.
                if ((source != null && source.extractEnergy(
                        Integer.MAX_VALUE, true) > 0) || energy.getEnergyStored() > 0)
                    return false;
            }
            else
            {
                // Mirrors the fluid check, using transferEnergy with execute false so nothing
                // moves.
                if (energyMode == 1 && (transferEnergy(battery, energy,
                        Integer.MAX_VALUE, false) > 0 || (energy.getEnergyStored() == 0
                        && pair != null && transferEnergy(battery, pair,
                        Integer.MAX_VALUE, false) > 0)))
                    return false;
                if (energyMode == 2 && (transferEnergy(energy, battery,
                        Integer.MAX_VALUE, false) > 0 || (battery.extractEnergy(
                        Integer.MAX_VALUE, true) > 0 && pair != null
                        && transferEnergy(pair, energy, 16_000 * 4, false) > 0)))
                    return false;
            }
        }
        return true;
    }

    public CompoundTag save(HolderLookup.Provider registries)
    {
        // pulse, working and fluidCredit are not saved.
        CompoundTag tag = new CompoundTag();
        tag.put("Fluid", fluid.writeToNBT(registries, new CompoundTag()));
        tag.putInt("Energy", energy.getEnergyStored());
        tag.putInt("LiquidMode", liquidMode);
        tag.putInt("EnergyMode", energyMode);
        tag.putInt("RedstoneMode", redstoneMode);
        tag.putBoolean("ItemsEnabled", itemsEnabled);
        return tag;
    }

    public void load(HolderLookup.Provider registries, CompoundTag tag)
    {
        fluid.readFromNBT(registries, tag.getCompound("Fluid"));
        // Grow the tank so that stored fluid above the configured capacity is kept.
        fluid.setCapacity(Math.max(fluid.getCapacity(), fluid.getFluidAmount()));
        // A negative stored value is clamped to 0, and the deserializeNBT override then raises
        // capacity if needed.
        energy.deserializeNBT(registries,
                IntTag.valueOf(Math.max(0, tag.getInt("Energy"))));
        // Modes are clamped to 0..2 so cycling and comparisons stay in range.
        liquidMode = Math.max(0, Math.min(2, tag.getInt("LiquidMode")));
        energyMode = Math.max(0, Math.min(2, tag.getInt("EnergyMode")));
        redstoneMode = Math.max(0, Math.min(2, tag.getInt("RedstoneMode")));
        // A missing key reads as enabled, matching the field's default.
        itemsEnabled = !tag.contains("ItemsEnabled")
                || tag.getBoolean("ItemsEnabled");
    }
}
