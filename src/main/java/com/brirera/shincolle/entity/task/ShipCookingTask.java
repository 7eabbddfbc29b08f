package com.brirera.shincolle.entity.task;

import com.brirera.shincolle.blockentity.CraneBlockEntity;
import com.brirera.shincolle.config.ShipTaskConfig;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.interaction.ShipEmoteReactions;
import com.brirera.shincolle.entity.state.ShipTaskSettings;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/**
 * Cooking: finds a {@link CraneBlockEntity} owned by the player near the command position, takes the container paired
 * with it, and keeps that container fed with input and fuel from the ship's cargo, collecting the smelted output.
 * Each collection costs grudge.
 *
 * <p>A collected output has a chance of also dropping a charcoal; the lower the ship's level, the higher the chance.
 */
public final class ShipCookingTask {
    /** Grudge spent per collected output. */
    public static final int GRUDGE_COST = 3;
    /** Experience per collected output. */
    public static final int EXPERIENCE_REWARD = 2;
    /** Morale restored per collected output. */
    public static final int MORALE_REWARD = 100;
    /** Ticks between cooking actions. */
    public static final int INTERVAL_TICKS = 16;
    /** Search radius around the command position for the owner's crane. */
    public static final int STATION_SEARCH_RADIUS = 5;

    private ShipCookingTask() {
    }

    /**
     * The container paired with the first crane owned by {@code owner} within {@link #STATION_SEARCH_RADIUS} of
     * {@code command}; empty when there is none or it is not accessible.
     */
    public static Optional<BlockEntity> findStation(ServerLevel level, BlockPos command, UUID owner) {
        if (owner == null) {
            return Optional.empty();
        }
        for (BlockPos pos : BlockPos.betweenClosed(
                command.offset(-STATION_SEARCH_RADIUS, -STATION_SEARCH_RADIUS, -STATION_SEARCH_RADIUS),
                command.offset(STATION_SEARCH_RADIUS, STATION_SEARCH_RADIUS, STATION_SEARCH_RADIUS))) {
            // The cube is cut down to a sphere of radius 5 (distance squared 25). hasChunkAt skips
            // unloaded positions instead of loading them.
            if (command.distSqr(pos) > 25.0 || !level.hasChunkAt(pos)) {
                continue;
            }
            BlockEntity candidate = level.getBlockEntity(pos);
            // The first owned crane found in iteration order wins, even if a later one has a
            // usable container.
            if (candidate instanceof CraneBlockEntity crane && crane.isOwnedBy(owner)) {
                BlockEntity paired = crane.containerPos().filter(level::hasChunkAt)
                        .map(level::getBlockEntity).orElse(null);
                if (paired != null && TaskPorts.accessible(paired)) {
                    return Optional.of(paired);
                }
            }
        }
        return Optional.empty();
    }

    public static boolean tick(PlayableShipEntity ship, ServerLevel level, BlockPos command) {
        if (!ShipTaskConfig.enabled(ShipWorkMode.COOKING)) {
            return false;
        }
        BlockEntity furnace = findStation(level, command, ship.getOwnerUUID()).orElse(null);
        // The ship must also be within 5 blocks of the container's centre.
        if (furnace == null || ship.distanceToSqr(furnace.getBlockPos().getCenter()) > 25.0) {
            return false; // No station, or the ship is too far from it.
        }

        // One recipe serves the whole action: the stack in slot 16 cooks into the same thing wherever it is tried.
        ItemStack input = ship.cargo().getStackInSlot(16);
        // One item of the slot 16 template decides the expected result for input selection and for
        // output collection.
        ItemStack expected = result(level, input);
        if (expected.isEmpty()) {
            return false; // Nothing in the input slot smelts; fuel is deliberately not queued blind.
        }

        ShipTaskSettings settings = ship.taskSettings();
        // Each step is combined with |=, not ||, so input, fuel and collection all run every tick.
        boolean changed = insertFirstMatching(ship, level,
                TaskPorts.handlers(furnace, settings, 0), input, false, expected);
        ItemStack fuel = ship.cargo().getStackInSlot(17);
        if (!fuel.isEmpty() && AbstractFurnaceBlockEntity.isFuel(fuel)) {
            changed |= insertFirstMatching(ship, level,
                    TaskPorts.handlers(furnace, settings, 2), fuel, true, expected);
        }
        changed |= collectOutput(ship, level, furnace,
                TaskPorts.handlers(furnace, settings, 1), expected);

        if (changed) {
            furnace.setChanged();
            ship.swing(InteractionHand.MAIN_HAND);
        }
        return changed;
    }

    private static boolean collectOutput(PlayableShipEntity ship, ServerLevel level, BlockEntity furnace,
                                         List<IItemHandler> ports, ItemStack expected) {
        // Checked once up front because at most one collection happens per call.
        int cost = ShipTaskConfig.grudgeCost(ShipWorkMode.COOKING);
        if (ship.getGrudge() < cost) {
            return false; // Not enough grudge to pay for a collection.
        }
        for (IItemHandler handler : ports) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                // The amount that fits is measured by simulation first: extract all, then try the
                // cargo. Only that amount is really taken, so nothing is pulled that the cargo
                // cannot hold.
                ItemStack output = handler.extractItem(slot, Integer.MAX_VALUE, true);
                // Only items matching the expected result are collected. Anything else in the
                // output stays.
                if (output.isEmpty() || !TaskItemMatching.matches(output, expected, ship.taskSettings())) {
                    continue;
                }
                ItemStack remainder = ItemHandlerHelper.insertItemStacked(ship.cargo(), output.copy(), true);
                int room = output.getCount() - remainder.getCount();
                if (room <= 0) {
                    continue;
                }
                ItemStack taken = handler.extractItem(slot, room, false);
                if (taken.isEmpty()) {
                    continue;
                }
                // Defensive refund: the simulation claimed `room`; if this slot gave more, or a different stack, put it
                // back rather than take more than was asked for or void items.
                if (taken.getCount() > room || !ItemStack.isSameItemSameComponents(taken, output)) {
                    refund(ship, level, handler, slot, taken);
                    continue;
                }
                ItemStack lost = ItemHandlerHelper.insertItemStacked(ship.cargo(), taken, false);
                int gained = taken.getCount() - lost.getCount();
                if (!lost.isEmpty()) {
                    refund(ship, level, handler, slot, lost);
                }
                // The cost and rewards are per collection, not per item. Collecting 8 cooked items
                // costs the same 3 grudge as collecting 1.
                if (gained <= 0) {
                    continue;
                }
                ship.consumeGrudge(cost);
                ship.addShipExperience(ShipTaskConfig.experienceReward(ShipWorkMode.COOKING));
                ship.addMorale(MORALE_REWARD);
                boolean burnt = ship.getRandom().nextFloat() < charcoalChance(ship.getShipLevel());
                if (burnt) {
                    level.addFreshEntity(new ItemEntity(level,
                            furnace.getBlockPos().getX() + 0.5, furnace.getBlockPos().getY() + 1.0, furnace.getBlockPos().getZ() + 0.5,
                            new ItemStack(Items.CHARCOAL)));
                }
                ShipEmoteReactions.cooking(ship, burnt);
                // Stops after the first successful collection, so at most one is collected per
                // tick.
                return true;
            }
        }
        return false;
    }

    /**
     * Moves as much as fits of the first cargo stack matching {@code template} into the first port with room; a
     * refused part is refunded.
     */
    private static boolean insertFirstMatching(PlayableShipEntity ship, ServerLevel level, List<IItemHandler> ports,
                                               ItemStack template, boolean needsFuel, ItemStack expected) {
        for (int slot = 0; slot < ship.cargo().getSlots(); slot++) {
            // Skipping slots 16 and 17 keeps the templates in place as the reference for later
            // ticks.
            if (slot == 16 || slot == 17) {
                continue; // Slots 16 and 17 hold the input and fuel templates, not a source.
            }
            ItemStack candidate = ship.cargo().getStackInSlot(slot);
            if (candidate.isEmpty() || !TaskItemMatching.matches(candidate, template, ship.taskSettings())) {
                continue;
            }
            // Template matching may be loose under the task settings. An input is therefore
            // checked by what it actually smelts into.
            if (needsFuel ? !AbstractFurnaceBlockEntity.isFuel(candidate)
                    : !TaskItemMatching.matches(result(level, candidate), expected, ship.taskSettings())) {
                continue; // Fuel must burn; input must smelt into the expected result.
            }
            for (IItemHandler port : ports) {
                ItemStack remainder = ItemHandlerHelper.insertItemStacked(port, candidate.copy(), true);
                int room = candidate.getCount() - remainder.getCount();
                if (room <= 0) {
                    continue;
                }
                // The cargo gives up exactly the amount the simulation said the port would take.
                ItemStack taken = ship.cargo().extractItem(slot, room, false);
                // Defensive refund: the simulation claimed `room`; if this port refuses part of it, the cargo slot
                // already lost it — put the refused part back rather than destroy the item.
                ItemStack refused = ItemHandlerHelper.insertItemStacked(port, taken.copy(), false);
                int inserted = taken.getCount() - refused.getCount();
                if (!refused.isEmpty()) {
                    refund(ship, level, ship.cargo(), slot, refused);
                }
                if (inserted > 0) {
                    // Returns after the first port that accepted anything. If a port takes
                    // nothing, the refused items were refunded and the next port is tried.
                    return true;
                }
            }
        }
        return false;
    }

    /** Returns a leftover to a handler, then the cargo; the last resort drops it at the ship's feet. */
    private static void refund(PlayableShipEntity ship, ServerLevel level, IItemHandler handler, int slot, ItemStack leftover) {
        // The leftover first goes back into the slot it came from.
        ItemStack remainder = handler.insertItem(slot, leftover, false);
        if (!remainder.isEmpty()) {
            remainder = ItemHandlerHelper.insertItemStacked(ship.cargo(), remainder, false);
        }
        if (!remainder.isEmpty()) {
            level.addFreshEntity(new ItemEntity(level, ship.getX(), ship.getY() + 0.5, ship.getZ(), remainder));
        }
    }

    /** The smelting result for one item of {@code input}; empty when nothing smelts. */
    private static ItemStack result(ServerLevel level, ItemStack input) {
        if (input.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // A count of 1 makes the recipe lookup depend on the item only, not the stack size.
        SingleRecipeInput inventory = new SingleRecipeInput(input.copyWithCount(1));
        return level.getRecipeManager().getRecipeFor(RecipeType.SMELTING, inventory, level)
                .map(holder -> holder.value().assemble(inventory, level.registryAccess()))
                .orElse(ItemStack.EMPTY);
    }

    /**
     * The chance of a charcoal drop per collection: 5% at level 100, +0.2% per level below it, so a level 1 ship
     * gets about one in four.
     */
    public static float charcoalChance(int shipLevel) {
        int clamped = Math.max(1, Math.min(100, shipLevel));
        // Level 1 gives 99/100 × 0.2 + 0.05 = 0.248. Level 50 gives 0.15 and level 100 gives 0.05.
        // Levels outside 1 to 100 are clamped.
        return (100 - clamped) / 100.0F * 0.2F + 0.05F;
    }
}
