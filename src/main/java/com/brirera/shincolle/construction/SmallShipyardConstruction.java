/*
 * Tracks one small shipyard's build: a six-slot inventory (four material slots, a fuel slot and a
 * one-item output slot), a shared power buffer, and two build modes. In recipe mode, start()
 * removes the recipe's materials. Each tick() call then spends 48 power on one progress tick until
 * the recipe duration is reached. In legacy mode, setBuildType() picks a type and each
 * tickLegacy() call recomputes a power goal, draws fuel through takeFuel() and adds buildSpeed to
 * powerConsumed until the goal is met, then LegacyConstruction.result() fills the output.
 * serializeNBT() and deserializeNBT() round-trip the whole state, and the recipe is restored by
 * its id.
 */
package com.brirera.shincolle.construction;

import com.brirera.shincolle.init.ModItems;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.items.ItemStackHandler;

/** 小船厂建造的进度、燃料和库存状态。 */
public final class SmallShipyardConstruction {
    /**
     * These NBT keys are shared by serializeNBT and deserializeNBT; if a key is renamed, data
     * saved under the old key loads as defaults.
     */
    private static final String INVENTORY_TAG = "Inventory";
    private static final String RECIPE_TAG = "Recipe";
    private static final String PROGRESS_TAG = "Progress";
    private static final String POWER_TAG = "Power";
    private static final String BUILD_TYPE_TAG = "BuildType";
    private static final String CONSUMED_TAG = "PowerConsumed";
    private static final String GOAL_TAG = "PowerGoal";
    private static final String RECORD_TAG = "BuildRecord";
    /**
     * In tickLegacy, each instant construction material adds buildSpeed * 2400 to powerConsumed,
     * on top of the normal per-call progress.
     */
    public static final int INSTANT_TICKS = 2400;
    /**
     * Power spent per recipe progress tick; tick() stalls without losing progress while the buffer
     * holds less than this.
     */
    public static final int POWER_PER_PROGRESS_TICK = 48;
    /**
     * consumeOneFuelItem refuses fuel that would lift powerRemaining above this, which is 9600
     * recipe progress ticks at 48 each.
     */
    public static final int MAX_POWER = 460800;

    /**
     * The legacy code loops over indices 0..3, so the four material slots must stay at 0–3 in the
     * same order as loadedMaterials and buildRecord.
     */
    public static final int GRUDGE_SLOT = 0;
    public static final int ABYSSIUM_SLOT = 1;
    public static final int AMMO_SLOT = 2;
    public static final int POLYMETAL_SLOT = 3;
    public static final int FUEL_SLOT = 4;
    public static final int OUTPUT_SLOT = 5;
    public static final int SLOT_COUNT = 6;

    /**
     * validCount also calls isItemValid, so a material counts only while it sits in its own slot.
     */
    private final ItemStackHandler inventory = new ItemStackHandler(SLOT_COUNT) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return switch (slot) {
                case GRUDGE_SLOT -> stack.is(ModItems.GRUDGE.get());
                case ABYSSIUM_SLOT -> stack.is(ModItems.ABYSSIUM.get());
                case AMMO_SLOT -> stack.is(ModItems.AMMO.get());
                case POLYMETAL_SLOT -> stack.is(ModItems.POLYMETAL.get());
                // Instant construction material is accepted even with no burn time so that
                // tickLegacy can take it from this slot.
                case FUEL_SLOT -> fuelValue(stack) > 0 || stack.is(ModItems.INSTANT_CONSTRUCTION_MATERIAL.get());
                default -> false;
            };
        }

        @Override
        protected int getStackLimit(int slot, ItemStack stack) {
            // The output slot holds at most one item, and both start and canLegacyBuild require it
            // to be empty, so an uncollected result blocks the next build.
            return slot == OUTPUT_SLOT ? 1 : super.getStackLimit(slot, stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            // The listener field is read at each change, so a listener set later applies to all
            // later changes.
            inventoryChangeListener.run();
        }
    };
    /**
     * Starts as a no-op, and setInventoryChangeListener maps null back to a no-op, so every run()
     * call is safe before a block entity attaches one.
     */
    private Runnable inventoryChangeListener = () -> {
    };
    /**
     * Non-null only while a recipe build runs; only its id and progress are saved.
     */
    private SmallConstructionRecipe activeRecipe;
    private int progressTicks;
    /**
     * Power buffer shared by recipe mode (tick) and legacy mode (tickLegacy).
     */
    private int powerRemaining;
    /**
     * Clamped to 0..4; 0 forces powerGoal to 0 in tickLegacy, so no legacy build runs.
     */
    private int buildType;
    private int powerConsumed;
    private int powerGoal;
    /**
     * Per-material amounts captured when a loop type is selected; each loop completion extracts
     * exactly these amounts.
     */
    private int[] buildRecord = new int[4];

    public ItemStackHandler inventory() {
        return inventory;
    }

    public void setInventoryChangeListener(Runnable listener) {
        inventoryChangeListener = listener == null ? () -> {
        } : listener;
    }

    /**
     * Materials are removed when the build starts, not when it finishes; returns false with
     * nothing removed if a build is already active, the output is occupied or materials are short.
     */
    public boolean start(SmallConstructionRecipe recipe) {
        if (activeRecipe != null || !inventory.getStackInSlot(OUTPUT_SLOT).isEmpty()) {
            return false;
        }
        ConstructionMaterials required = recipe.materials();
        // The check runs before any extraction, so a failed start leaves the inventory untouched.
        if (!availableMaterials().contains(required)) {
            return false;
        }
        inventory.extractItem(GRUDGE_SLOT, required.grudge(), false);
        inventory.extractItem(ABYSSIUM_SLOT, required.abyssium(), false);
        inventory.extractItem(AMMO_SLOT, required.ammo(), false);
        inventory.extractItem(POLYMETAL_SLOT, required.polymetal(), false);
        activeRecipe = recipe;
        progressTicks = 0;
        return true;
    }

    /**
     * Advances at most one progress tick and burns at most one fuel item per call.
     */
    public void tick() {
        if (activeRecipe == null) {
            return;
        }
        // Refuel only when the buffer cannot pay for a tick. Example: 40 power plus a coal item
        // (smelting burn time 1600) gives 1640, and 1592 after this tick.
        if (powerRemaining < POWER_PER_PROGRESS_TICK) {
            consumeOneFuelItem();
        }
        // Checked again because the fuel slot may be empty, have no burn value, or be refused by
        // the MAX_POWER cap; the build then waits.
        if (powerRemaining < POWER_PER_PROGRESS_TICK) {
            return;
        }
        powerRemaining -= POWER_PER_PROGRESS_TICK;
        progressTicks++;
        // On completion the recipe output replaces the output slot's content and the state clears,
        // so start can accept a new recipe.
        if (progressTicks >= activeRecipe.durationTicks()) {
            inventory.setStackInSlot(OUTPUT_SLOT, activeRecipe.outputStack());
            activeRecipe = null;
            progressTicks = 0;
        }
    }

    public boolean isBuilding() {
        return activeRecipe != null;
    }

    public int buildType() {
        return buildType;
    }

    public int powerConsumed() {
        return powerConsumed;
    }

    public int powerGoal() {
        return powerGoal;
    }

    public void setBuildType(int type) {
        // Any type is clamped to 0..4. Choosing a loop type captures the currently loaded
        // materials as buildRecord. The listener runs even if the type did not change.
        buildType = Math.max(0, Math.min(4, type));
        if (LegacyConstruction.isLoop(buildType)) {
            buildRecord = loadedMaterials();
        }
        inventoryChangeListener.run();
    }

    public boolean isLegacyBuilding(int buildSpeed) {
        // Power must be strictly greater than buildSpeed: with 10 power and speed 10, nothing is
        // built.
        return powerRemaining > buildSpeed && canLegacyBuild();
    }

    /**
     * Needs a positive goal and an empty output slot. Non-loop types need nothing else. Loop types
     * also need LegacyConstruction.canBuild on buildRecord and loaded amounts that cover every
     * recorded amount.
     */
    private boolean canLegacyBuild() {
        if (powerGoal <= 0 || !inventory.getStackInSlot(OUTPUT_SLOT).isEmpty()) {
            return false;
        }
        if (!LegacyConstruction.isLoop(buildType)) {
            return true;
        }
        if (!LegacyConstruction.canBuild(buildRecord, true)) {
            return false;
        }
        int[] loaded = loadedMaterials();
        for (int i = 0; i < 4; i++) {
            if (loaded[i] < buildRecord[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Order matters: the goal is recalculated first, then fuel is taken, then progress is added.
     * The return value says whether state changed, and the listener runs only in that case.
     */
    public boolean tickLegacy(int maxPower, int buildSpeed, double fuelMagnification,
                              RandomSource random, HolderLookup.Provider registries) {
        boolean changed = false;
        // For non-loop types the goal follows the current inventory, so adding or removing
        // materials mid-build moves the target.
        powerGoal = buildType == 0 ? 0 : LegacyConstruction.goalPower(
                LegacyConstruction.isLoop(buildType) ? buildRecord : loadedMaterials(), true);
        if (takeFuel(maxPower, fuelMagnification)) {
            changed = true;
        }
        if (isLegacyBuilding(buildSpeed)) {
            // One instant construction material is used per call while building. Example: at
            // buildSpeed 10 it adds 24000 to powerConsumed.
            ItemStack fuel = inventory.getStackInSlot(FUEL_SLOT);
            if (fuel.is(ModItems.INSTANT_CONSTRUCTION_MATERIAL.get())) {
                fuel.shrink(1);
                powerConsumed += buildSpeed * INSTANT_TICKS;
                changed = true;
            }
            // The strict check in isLegacyBuilding keeps powerRemaining above zero after this
            // subtraction.
            powerRemaining -= buildSpeed;
            powerConsumed += buildSpeed;
            if (powerConsumed >= powerGoal) {
                completeLegacy(random, registries);
                powerConsumed = 0;
                powerGoal = 0;
                // Non-loop builds return to type 0 after one result; loop types keep their type
                // and buildRecord for another run.
                if (!LegacyConstruction.isLoop(buildType)) {
                    buildType = 0;
                }
                changed = true;
            }
        }
        // Whenever the build cannot continue (goal 0, output occupied, materials short), the
        // accumulated progress is discarded.
        if (!canLegacyBuild()) {
            powerConsumed = 0;
        }
        if (changed) {
            inventoryChangeListener.run();
        }
        return changed;
    }

    /**
     * A loop build with too few loaded materials returns with no output; tickLegacy still resets
     * powerConsumed and powerGoal afterwards.
     */
    private void completeLegacy(RandomSource random, HolderLookup.Provider registries) {
        int[] used;
        if (LegacyConstruction.isLoop(buildType)) {
            int[] loaded = loadedMaterials();
            for (int i = 0; i < 4; i++) {
                if (loaded[i] < buildRecord[i]) {
                    return;
                }
            }
            // The clone keeps buildRecord separate from the array passed to result().
            used = buildRecord.clone();
            for (int i = 0; i < 4; i++) {
                inventory.extractItem(i, used[i], false);
            }
        } else {
            // Non-loop builds use up every loaded material: the counts come from valid stacks,
            // then slots 0–3 are emptied.
            used = loadedMaterials();
            for (int i = 0; i < 4; i++) {
                inventory.setStackInSlot(i, ItemStack.EMPTY);
            }
        }
        inventory.setStackInSlot(OUTPUT_SLOT,
                LegacyConstruction.result(buildType, used, true, random, registries));
    }

    /**
     * Same order as the slot indices; a stack in the wrong slot counts as 0.
     */
    private int[] loadedMaterials() {
        return new int[]{
                validCount(GRUDGE_SLOT),
                validCount(ABYSSIUM_SLOT),
                validCount(AMMO_SLOT),
                validCount(POLYMETAL_SLOT)};
    }

    /**
     * Legacy refuel, scaled by the caller's magnification and truncated to int. Fuel is taken only
     * if the total stays strictly below maxPower. Example: maxPower 1000, fuel 1600 * 0.5 = 800 is
     * accepted at 0 power but refused at 300 (1100).
     */
    private boolean takeFuel(int maxPower, double fuelMagnification) {
        if (powerRemaining >= maxPower) {
            return false;
        }
        ItemStack fuel = inventory.getStackInSlot(FUEL_SLOT);
        int value = (int) (fuelValue(fuel) * fuelMagnification);
        if (value <= 0 || value + powerRemaining >= maxPower) {
            return false;
        }
        ItemStack remainder = fuel.getCraftingRemainingItem();
        // Fuel with a crafting remainder, such as a lava bucket, is used only as the last item, so
        // the remainder can take over the emptied slot.
        if (!remainder.isEmpty() && fuel.getCount() > 1) {
            return false;
        }
        fuel.shrink(1);
        if (fuel.isEmpty()) {
            inventory.setStackInSlot(FUEL_SLOT, remainder);
        }
        powerRemaining += value;
        return true;
    }

    public int progressTicks() {
        return progressTicks;
    }

    public int powerRemaining() {
        return powerRemaining;
    }

    public int activeDurationTicks() {
        return activeRecipe == null ? 0 : activeRecipe.durationTicks();
    }

    /**
     * Fuel refused only because of the MAX_POWER cap does not count as a pause here.
     */
    public boolean isPausedForFuel() {
        return activeRecipe != null && powerRemaining < POWER_PER_PROGRESS_TICK
                && fuelValue(inventory.getStackInSlot(FUEL_SLOT)) <= 0;
    }

    /**
     * Empty string while idle.
     */
    public String activeRecipeId() {
        return activeRecipe == null ? "" : activeRecipe.id();
    }

    public ConstructionMaterials availableMaterials() {
        return new ConstructionMaterials(
                validCount(GRUDGE_SLOT),
                validCount(ABYSSIUM_SLOT),
                validCount(AMMO_SLOT),
                validCount(POLYMETAL_SLOT));
    }

    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.put(INVENTORY_TAG, inventory.serializeNBT(registries));
        // Recipe id and progress are written only while a recipe build runs; the other values are
        // always written.
        if (activeRecipe != null) {
            tag.putString(RECIPE_TAG, activeRecipe.id());
            tag.putInt(PROGRESS_TAG, progressTicks);
        }
        tag.putInt(POWER_TAG, powerRemaining);
        tag.putInt(BUILD_TYPE_TAG, buildType);
        tag.putInt(CONSUMED_TAG, powerConsumed);
        tag.putInt(GOAL_TAG, powerGoal);
        tag.putIntArray(RECORD_TAG, buildRecord);
        return tag;
    }

    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag) {
        inventory.deserializeNBT(registries, tag.getCompound(INVENTORY_TAG));
        // Clearing the recipe first means a tag without a recipe id loads as idle.
        activeRecipe = null;
        progressTicks = 0;
        powerRemaining = Math.max(0, tag.getInt(POWER_TAG));
        buildType = Math.max(0, Math.min(4, tag.getInt(BUILD_TYPE_TAG)));
        powerConsumed = Math.max(0, tag.getInt(CONSUMED_TAG));
        powerGoal = Math.max(0, tag.getInt(GOAL_TAG));
        int[] record = tag.getIntArray(RECORD_TAG).orElse(new int[0]);
        // A record of any length other than 4 is replaced by zeros.
        buildRecord = record.length == 4 ? record : new int[4];
        if (tag.contains(RECIPE_TAG, Tag.TAG_STRING)) {
            SmallConstructionRecipes.byId(tag.getString(RECIPE_TAG)).ifPresent(recipe -> {
                activeRecipe = recipe;
                // An id that no longer resolves leaves the shipyard idle. Progress is capped at
                // duration - 1 so one powered tick is still needed. Example: duration 200 with 500
                // saved loads as 199.
                progressTicks = Math.min(Math.max(0, tag.getInt(PROGRESS_TAG)), recipe.durationTicks() - 1);
            });
        }
    }

    private int validCount(int slot) {
        ItemStack stack = inventory.getStackInSlot(slot);
        return inventory.isItemValid(slot, stack) ? stack.getCount() : 0;
    }

    /**
     * Recipe-mode refuel at the raw burn time. Reaching exactly MAX_POWER is allowed; exceeding it
     * is refused.
     */
    private void consumeOneFuelItem() {
        ItemStack fuel = inventory.getStackInSlot(FUEL_SLOT);
        int value = fuelValue(fuel);
        if (value <= 0 || powerRemaining + value > MAX_POWER) {
            return;
        }
        ItemStack remainder = fuel.getCraftingRemainingItem();
        fuel.shrink(1);
        if (fuel.isEmpty()) {
            inventory.setStackInSlot(FUEL_SLOT, remainder);
        }
        powerRemaining += value;
    }

    private static int fuelValue(ItemStack stack) {
        // Uses the item's smelting burn time as its power value; an empty stack is worth 0.
        return stack.isEmpty() ? 0 : stack.getBurnTime(RecipeType.SMELTING);
    }
}
