/*
 * Runs the large shipyard one tick at a time through tick. Each tick it adds fuel from burnable
 * items and lava, then either turns items in slots 1-9 into the four material stock counters or
 * releases stock back out as items. It then spends fuel toward the build goal that
 * LegacyConstruction derives from the build buffer. moveMaterial shifts amounts between stock and
 * buffer, and the setters choose the build type, output mode and released material. Every state
 * change is reported through the shared listener, and save and load write and read all fields as
 * NBT, clamping loaded values into their ranges.
 */
package com.brirera.shincolle.construction;

import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.init.ModItems;

import java.util.Arrays;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The large-shipyard construction machine: its inventory, lava tank, material
 * stock and build buffer, and the per-tick logic that takes fuel, moves
 * materials and builds. The build rules come from {@link LegacyConstruction}.
 */
public final class LargeShipyardConstruction {

    public static final int OUTPUT_SLOT = 0;
    public static final int SLOT_COUNT = 10;
    public static final int MAX_BUILD = 1000;
    public static final int MAX_STOCK = 1_000_000;
    public static final int TANK_CAPACITY = 2000;
    public static final int INSTANT_TICKS = 1200;
    public static final int RECYCLE = 0;
    public static final int RELEASE = 1;

    /**
     * Slot 0 holds the finished build and refuses insertion through isItemValid; slots 1-9 take
     * fuel, recyclable items, instant-construction material and released materials. Changes made
     * through the handler fire the listener.
     */
    private final ItemStackHandler inventory = new ItemStackHandler(SLOT_COUNT) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot != OUTPUT_SLOT;
        }

        @Override
        protected void onContentsChanged(int slot) {
            listener.run();
        }
    };

    /**
     * Accepts only lava and hands nothing to outside drain calls, so fuel leaves the tank only
     * through takeLavaFuel, which shrinks the held FluidStack directly.
     */
    private final FluidTank tank = new FluidTank(TANK_CAPACITY,
            fluid -> fluid.getFluid().isSame(Fluids.LAVA)) {
        @Override
        public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
            return FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
            return FluidStack.EMPTY;
        }

        @Override
        protected void onContentsChanged() {
            listener.run();
        }
    };

    /**
     * Starts as a no-op, and setListener maps null back to a no-op, so listener.run() never meets
     * null.
     */
    private Runnable listener = () -> {
    };

    /**
     * Progress toward powerGoal; reset to 0 whenever canBuild is false at the end of a tick.
     */
    private int powerConsumed;
    /**
     * Fuel bank filled by takeItemFuel and takeLavaFuel and reduced by buildSpeed on each building
     * tick.
     */
    private int powerRemained;
    /**
     * Recomputed at the start of every tick, so it is 0 when buildType is NONE or any buffered
     * material is below LARGE_MINIMUM.
     */
    private int powerGoal;
    private int buildType = LegacyConstruction.NONE;
    private int invMode = RECYCLE;
    private int selectMat;

    /**
     * Index 0-3 selects the material; matsBuild is the buffer for the next build, kept within
     * 0..MAX_BUILD, and matsStock is the reserve that recycling feeds.
     */
    private final int[] matsBuild = new int[4];
    private final int[] matsStock = new int[4];

    public ItemStackHandler inventory() {
        return inventory;
    }

    public FluidTank tank() {
        return tank;
    }

    public void setListener(Runnable listener) {
        this.listener = listener == null ? () -> {
        } : listener;
    }

    public int powerConsumed() {
        return powerConsumed;
    }

    public int powerRemained() {
        return powerRemained;
    }

    public int powerGoal() {
        return powerGoal;
    }

    public int buildType() {
        return buildType;
    }

    public int invMode() {
        return invMode;
    }

    public int selectMat() {
        return selectMat;
    }

    public int matBuild(int i) {
        return matsBuild[i];
    }

    public int matStock(int i) {
        return matsStock[i];
    }

    public int[] matsBuild() {
        return matsBuild.clone();
    }

    public int[] matsStock() {
        return matsStock.clone();
    }

    public void setBuildType(int type) {
        // Clamps into NONE..EQUIP_LOOP, so 7 becomes EQUIP_LOOP and -1 becomes NONE.
        buildType = Math.max(LegacyConstruction.NONE, Math.min(LegacyConstruction.EQUIP_LOOP, type));
        listener.run();
    }

    public void setInvMode(int mode) {
        invMode = mode == RELEASE ? RELEASE : RECYCLE;
        listener.run();
    }

    public void setSelectMat(int mat) {
        selectMat = Math.max(0, Math.min(3, mat));
        listener.run();
    }

    /** Restores the material stock and the remaining fuel. */
    public void restore(int[] stock, int fuel) {
        // Reads the first four entries of stock, so a shorter array throws; negative values become
        // 0.
        for (int i = 0; i < 4; i++) {
            matsStock[i] = Math.max(0, stock[i]);
        }
        this.powerRemained = Math.max(0, fuel);
    }

    /**
     * Clicks the material transfer buttons. Buttons 0-3 move stock into the
     * build buffer in steps of 1000/100/10/1 and buttons 4-7 move it back.
     */
    public void moveMaterial(int material, int button) {
        if (material < 0 || material > 3 || button < 0 || button > 7) {
            return;
        }
        // button % 4 picks the step size and button < 4 picks the direction, so button 5 moves up
        // to 100 from the buffer back to stock.
        int amount = switch (button % 4) {
            case 0 -> 1000;
            case 1 -> 100;
            case 2 -> 10;
            default -> 1;
        };
        if (button < 4) {
            // Capped by the stock held and by the room left in the buffer: button 1 with stock 40
            // and buffer 980 moves min(100, 40, 20) = 20.
            amount = Math.min(amount, matsStock[material]);
            amount = Math.min(amount, MAX_BUILD - matsBuild[material]);
            matsStock[material] -= amount;
            matsBuild[material] += amount;
        } else {
            // Returning is capped only by the buffer amount; stock gets no upper limit here.
            amount = Math.min(amount, matsBuild[material]);
            matsBuild[material] -= amount;
            matsStock[material] += amount;
        }
        listener.run();
    }

    public boolean hasPowerRemained(int buildSpeed) {
        // Strict comparison: with powerRemained equal to buildSpeed the machine does not build.
        return powerRemained > buildSpeed;
    }

    public boolean canBuild() {
        return powerGoal > 0 && inventory.getStackInSlot(OUTPUT_SLOT).isEmpty();
    }

    public boolean isBuilding(int buildSpeed) {
        return hasPowerRemained(buildSpeed) && canBuild();
    }

    /** Advances the machine one game tick; returns whether visible state changed. */
    @SuppressWarnings("deprecation")
    public boolean tick(int maxPower, int buildSpeed, double fuelMagnification,
            RandomSource random, HolderLookup.Provider registries) {
        boolean changed = false;

        // Because the goal is derived anew each tick, moving materials mid-build changes the
        // target at once; a buffer of 200/100/100/100 gives 486400.
        powerGoal = buildType == LegacyConstruction.NONE ? 0 : LegacyConstruction.goalPower(matsBuild, false);

        // Fuel is taken before the build step, so power gained now can pay for this tick's work.
        if (takeItemFuel(maxPower, fuelMagnification)) {
            changed = true;
        }
        takeLavaFuel(maxPower, fuelMagnification);

        if (invMode == RECYCLE) {
            // Recycles at most one item per tick, from the first slot in 1-9 that yields a value;
            // shrinking the live stack does not go through the handler, so the changed flag
            // carries the update.
            for (int slot = 1; slot < SLOT_COUNT; slot++) {
                ItemStack stack = inventory.getStackInSlot(slot);
                if (addMaterialStock(stack, random)) {
                    stack.shrink(1);
                    changed = true;
                    break;
                }
            }
        } else if (releaseMaterial()) {
            changed = true;
        }

        if (isBuilding(buildSpeed)) {
            powerRemained -= buildSpeed;
            powerConsumed += buildSpeed;

            for (int slot = 1; slot < SLOT_COUNT; slot++) {
                ItemStack stack = inventory.getStackInSlot(slot);
                if (stack.is(ModItems.INSTANT_CONSTRUCTION_MATERIAL.get())) {
                    stack.shrink(1);
                    // One instant-construction item per tick adds buildSpeed * INSTANT_TICKS on
                    // top of the normal step, e.g. 48 * 1200 = 57600.
                    powerConsumed += buildSpeed * INSTANT_TICKS;
                    changed = true;
                    break;
                }
            }

            if (powerConsumed >= powerGoal) {
                inventory.setStackInSlot(OUTPUT_SLOT,
                        LegacyConstruction.result(buildType, matsBuild.clone(), false, random, registries));
                powerConsumed = 0;
                powerGoal = 0;
                // Loop types charge stock for another identical run; other types clear the buffer
                // and go idle.
                if (LegacyConstruction.isLoop(buildType)) {
                    repeatBuild();
                } else {
                    buildType = LegacyConstruction.NONE;
                    Arrays.fill(matsBuild, 0);
                }
                changed = true;
            }
        }

        // An occupied output slot or a zero goal discards partial progress, so a build interrupted
        // this way restarts from zero.
        if (!canBuild()) {
            powerConsumed = 0;
        }
        // One listener call covers the in-place stack edits above that the handler never reported.
        if (changed) {
            listener.run();
        }
        return changed;
    }

    /**
     * Charges stock for the same buffer again. A material whose stock cannot cover it has its
     * buffer entry zeroed and sets the type to NONE, while the loop still charges the other
     * materials: buffer 100 each with stock 500/50/300/300 leaves stock 400/50/200/200 and stops
     * looping.
     */
    private void repeatBuild() {
        for (int i = 0; i < 4; i++) {
            if (matsStock[i] >= matsBuild[i]) {
                matsStock[i] -= matsBuild[i];
            } else {
                matsBuild[i] = 0;
                buildType = LegacyConstruction.NONE;
            }
        }
    }

    private boolean addMaterialStock(ItemStack stack, RandomSource random) {
        if (stack.isEmpty()) {
            return false;
        }
        // Recycling pauses once any stock exceeds MAX_STOCK; the check runs before adding, so a
        // single item can push a count past it.
        for (int stock : matsStock) {
            if (stock > MAX_STOCK) {
                return false;
            }
        }
        int[] value = ShipRecycle.value(stack, random);
        // A null value means the item cannot be recycled and stays in its slot.
        if (value == null) {
            return false;
        }
        int easy = ShipRuntimeConfig.easyMode() ? 10 : 1;
        for (int i = 0; i < 4; i++) {
            matsStock[i] += value[i] * easy;
        }
        return true;
    }

    private boolean releaseMaterial() {
        // One item leaves per tick. A compressed item costs 9 units (90 in easy mode) and a single
        // item costs 1 (10); the single item is tried only while stock is below the compressed
        // price, so if no slot takes the compressed item, nothing is released.
        int easy = ShipRuntimeConfig.easyMode() ? 10 : 1;
        if (matsStock[selectMat] >= 9 * easy && addToInventory(compressed(selectMat))) {
            matsStock[selectMat] -= 9 * easy;
            return true;
        }
        if (matsStock[selectMat] >= easy && matsStock[selectMat] < 9 * easy
                && addToInventory(single(selectMat))) {
            matsStock[selectMat] -= easy;
            return true;
        }
        return false;
    }

    private static Item compressed(int material) {
        return switch (material) {
            case 0 -> ModItems.GRUDGE_BLOCK.get();
            case 1 -> ModItems.ABYSSIUM_BLOCK.get();
            case 2 -> ModItems.AMMO_CONTAINER.get();
            default -> ModItems.POLYMETAL_BLOCK.get();
        };
    }

    private static Item single(int material) {
        return switch (material) {
            case 0 -> ModItems.GRUDGE.get();
            case 1 -> ModItems.ABYSSIUM.get();
            case 2 -> ModItems.AMMO.get();
            default -> ModItems.POLYMETAL.get();
        };
    }

    private boolean addToInventory(Item item) {
        // Puts one item in the first slot among 1-9 that is empty or holds the same item below its
        // max stack size; growing the live stack does not notify the handler.
        for (int slot = 1; slot < SLOT_COUNT; slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (stack.isEmpty()) {
                inventory.setStackInSlot(slot, new ItemStack(item));
                return true;
            } else if (stack.is(item) && stack.getCount() < stack.getMaxStackSize()) {
                stack.grow(1);
                return true;
            }
        }
        return false;
    }

    private boolean takeItemFuel(int maxPower, double fuelMagnification) {
        // Burns at most one item per tick and never lets the bank reach maxPower.
        if (powerRemained >= maxPower) {
            return false;
        }
        // The scan also includes output slot 0.
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (stack.isEmpty()) {
                continue;
            }
            // Burn time scaled and truncated: burn time 1600 at 1.5 gives 2400, accepted only if
            // powerRemained + 2400 < maxPower.
            int value = (int) (stack.getBurnTime(RecipeType.SMELTING) * fuelMagnification);
            if (value <= 0 || value + powerRemained >= maxPower) {
                continue;
            }
            ItemStack container = stack.getCraftingRemainingItem();
            // An item with a crafting remainder burns only when it is alone in its slot, so the
            // remainder can take the slot.
            if (!container.isEmpty() && stack.getCount() > 1) {
                continue;
            }
            stack.shrink(1);
            if (stack.isEmpty()) {
                inventory.setStackInSlot(slot, container);
            }
            powerRemained += value;
            return true;
        }
        return false;
    }

    private void takeLavaFuel(int maxPower, double fuelMagnification) {
        // Takes 40 mB only with at least 800 power of headroom; 40 * 20 = 800 at magnification
        // 1.0, so a larger magnification can push powerRemained past maxPower.
        if (maxPower - powerRemained < 800 || tank.getFluidAmount() < 40) {
            return;
        }
        FluidStack drained = tank.getFluid().copy();
        drained.setAmount(40);
        tank.getFluid().shrink(40);
        if (tank.getFluid().isEmpty()) {
            tank.setFluid(FluidStack.EMPTY);
        }
        powerRemained += (int) (drained.getAmount() * 20 * fuelMagnification);
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.put("Inventory", inventory.serializeNBT(registries));
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
        tag.putInt("powerConsumed", powerConsumed);
        tag.putInt("powerRemained", powerRemained);
        tag.putInt("powerGoal", powerGoal);
        tag.putInt("buildType", buildType);
        tag.putInt("invMode", invMode);
        tag.putInt("selectMat", selectMat);
        tag.putIntArray("matsBuild", matsBuild);
        tag.putIntArray("matsStock", matsStock);
        return tag;
    }

    /**
     * Every loaded value is clamped: buildType into NONE..EQUIP_LOOP and matsBuild into
     * 0..MAX_BUILD. A material array that is missing or not of length 4 leaves all four entries at
     * 0.
     */
    public void load(HolderLookup.Provider registries, CompoundTag tag) {
        inventory.deserializeNBT(registries, tag.getCompound("Inventory"));
        tank.readFromNBT(registries, tag.getCompound("Tank"));
        powerConsumed = Math.max(0, tag.getInt("powerConsumed"));
        powerRemained = Math.max(0, tag.getInt("powerRemained"));
        powerGoal = Math.max(0, tag.getInt("powerGoal"));
        buildType = Math.max(0, Math.min(LegacyConstruction.EQUIP_LOOP, tag.getInt("buildType")));
        invMode = tag.getInt("invMode") == RELEASE ? RELEASE : RECYCLE;
        selectMat = Math.max(0, Math.min(3, tag.getInt("selectMat")));
        int[] build = tag.getIntArray("matsBuild").orElse(new int[0]);
        int[] stock = tag.getIntArray("matsStock").orElse(new int[0]);
        for (int i = 0; i < 4; i++) {
            matsBuild[i] = build.length == 4 ? Math.max(0, Math.min(MAX_BUILD, build[i])) : 0;
            matsStock[i] = stock.length == 4 ? Math.max(0, stock[i]) : 0;
        }
    }
}
