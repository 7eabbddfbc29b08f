/*
 * Runs a ship's crafting job at a container that a nearby Crane, owned by the ship's owner, is
 * linked to. tick reads the recipe and ingredient grid from the paper in cargo slot 16 and finds
 * the station through findStation. It then loops: plan reserves one matching item per grid cell by
 * simulated extraction, extract commits those removals or rolls them back, and insertOrDrop
 * returns the output and leftovers to the station or drops them at the ship. Grudge, experience
 * and morale change once per tick call that crafts anything, not once per craft.
 */
package com.brirera.shincolle.entity.task;

import com.brirera.shincolle.blockentity.CraneBlockEntity;
import com.brirera.shincolle.config.ShipTaskConfig;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.state.ShipTaskSettings;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.menu.RecipePaperMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/** Performs crafts at a Crane-linked container from a recipe paper held in cargo slot 16. */
public final class ShipCraftingTask {
    public static final int GRUDGE_COST = 2;
    public static final int EXPERIENCE_REWARD = 1;
    public static final int MORALE_COST = 10;
    public static final int INTERVAL_TICKS = 8;
    public static final int STATION_SEARCH_RADIUS = 5;
    private ShipCraftingTask() {}

    /**
     * Accepts slot 16 only when it holds a recipe paper that already records a recipe id, so a
     * blank paper counts the same as no paper.
     */
    public static Optional<ItemStack> recipePaper(PlayableShipEntity ship) {
        ItemStack stack = ship.cargo().getStackInSlot(16);
        return stack.is(ModItems.RECIPE_PAPER.get()) && RecipePaperMenu.recipeId(stack).isPresent()
            ? Optional.of(stack) : Optional.empty();
    }

    /**
     * Returns the item handler of the container linked to a nearby Crane owned by the given owner.
     */
    public static Optional<IItemHandler> findStation(ServerLevel level, BlockPos command, UUID owner) {
        // A null origin skips the check that the container lies within 5 blocks of the ship.
        return findStation(level, command, owner, null);
    }
    private static Optional<IItemHandler> findStation(ServerLevel level, BlockPos command, UUID owner, Vec3 origin) {
        if (owner == null) return Optional.empty();
        // Scans the 11x11x11 cube around the command position, but the distSqr test keeps only a
        // sphere of radius 5, and positions in unloaded chunks are skipped before any block entity
        // is read.
        for (BlockPos pos : BlockPos.betweenClosed(command.offset(-5, -5, -5), command.offset(5, 5, 5))) {
            if (command.distSqr(pos) > 25 || !level.hasChunkAt(pos)) continue;
            BlockEntity node = level.getBlockEntity(pos);
            if (!(node instanceof CraneBlockEntity crane) || !crane.isOwnedBy(owner)) continue;
            // A Crane with no stored container position, or one whose container sits in an
            // unloaded chunk, yields null and the scan moves on.
            BlockEntity container = crane.containerPos().filter(level::hasChunkAt).map(level::getBlockEntity).orElse(null);
            // With an origin, the container's centre must be within squared distance 25 of it; the
            // first Crane in scan order whose container exposes an item handler wins.
            if (container != null && (origin == null || !(origin.distanceToSqr(container.getBlockPos().getCenter()) > 25.0D))) {
                IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, container.getBlockPos(),
                    container.getBlockState(), container, null);
                if (handler != null) return Optional.of(handler);
            }
        }
        return Optional.empty();
    }

    /** Crafts up to a level-dependent number of times, with one checked extraction per output. */
    public static int tick(PlayableShipEntity ship, ServerLevel level, BlockPos command) {
        // A disabled task or a ship short on grudge returns 0 before any station search.
        if (!ShipTaskConfig.enabled(ShipWorkMode.CRAFTING) || ship.getGrudge() < ShipTaskConfig.grudgeCost(ShipWorkMode.CRAFTING)) return 0;
        ItemStack paper = recipePaper(ship).orElse(null);
        IItemHandler station = findStation(level, command, ship.getOwnerUUID(), ship.position()).orElse(null);
        if (paper == null || station == null) return 0;
        RecipeHolder<?> selected = RecipePaperMenu.recipeId(paper)
            .flatMap(id -> level.getRecipeManager().byKey(id)).orElse(null);
        if (selected == null || !(selected.value() instanceof CraftingRecipe registered)) return 0;
        // The grid saved on the paper must still match the registered recipe, or nothing is
        // crafted.
        CraftingContainer fixed = matrix(paper, level.registryAccess());
        if (!registered.matches(fixed.asCraftInput(), level)) return 0;
        // Crafts per call grow by one every 20 ship levels: levels 0–19 allow 1, and level 45
        // allows 1 + 2 = 3.
        int crafted = 0, maximum = 1 + ship.getShipLevel() / 20;
        ItemStack expected = registered.assemble(fixed.asCraftInput(), level.registryAccess());
        while (crafted < maximum) {
            Plan plan = plan(station, fixed, ship.taskSettings()); if (plan == null) break;
            // The recipe is looked up again from the items actually reserved, since settings-based
            // matching may accept stacks that differ from the paper's and lead to another recipe
            // or output.
            RecipeHolder<CraftingRecipe> holder = level.getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, plan.matrix.asCraftInput(), level).orElse(null);
            if (holder == null) break;
            ItemStack output = holder.value().assemble(plan.matrix.asCraftInput(), level.registryAccess());
            // The output is checked before extraction, so an empty or mismatched result stops the
            // loop with the station untouched.
            if (output.isEmpty() || !TaskItemMatching.matches(output, expected, ship.taskSettings()) || !extract(station, plan, level, ship)) break;
            insertOrDrop(station, output, level, ship);
            // Items the recipe leaves behind go back into the station, or are dropped at the ship
            // when it is full.
            for (ItemStack left : holder.value().getRemainingItems(plan.matrix.asCraftInput()))
                if (!left.isEmpty()) insertOrDrop(station, left, level, ship);
            crafted++;
        }
        if (crafted > 0) {
            ship.consumeGrudge(ShipTaskConfig.grudgeCost(ShipWorkMode.CRAFTING));
            ship.addShipExperience(ShipTaskConfig.experienceReward(ShipWorkMode.CRAFTING));
            ship.addMorale(-MORALE_COST);
        }
        return crafted;
    }

    /**
     * Copies the paper's ingredient list into a fresh 3x3 grid in index order; a shorter list
     * leaves the later cells empty.
     */
    private static CraftingContainer matrix(ItemStack paper, HolderLookup.Provider registries) {
        CraftingContainer matrix = new TransientCraftingContainer(new DummyMenu(), 3, 3);
        List<ItemStack> grid = RecipePaperMenu.ingredients(paper, registries);
        for (int i = 0; i < grid.size(); i++) matrix.setItem(i, grid.get(i));
        return matrix;
    }

    private static Plan plan(IItemHandler inventory, CraftingContainer template, ShipTaskSettings settings) {
        // Simulated extraction leaves the inventory unchanged, so this snapshot is decremented per
        // reservation; otherwise a slot holding one item could be assigned to several cells.
        int[] available = new int[inventory.getSlots()];
        for (int i = 0; i < available.length; i++) available[i] = inventory.getStackInSlot(i).getCount();
        // Maps each grid cell to its source slot; -1 marks empty cells, which extract skips.
        int[] selected = new int[9]; Arrays.fill(selected, -1);
        CraftingContainer actual = new TransientCraftingContainer(new DummyMenu(), 3, 3);
        for (int i = 0; i < 9; i++) {
            ItemStack needed = template.getItem(i); if (needed.isEmpty()) continue;
            boolean found = false;
            for (int s = 0; s < available.length && !found; s++) {
                if (available[s] <= 0) continue;
                ItemStack candidate = inventory.extractItem(s, 1, true);
                // The first slot in slot order whose simulated one-item extraction matches the
                // cell is reserved; one unfillable cell makes the whole plan null.
                if (candidate.getCount() == 1 && TaskItemMatching.matches(candidate, needed, settings)) {
                    available[s]--; selected[i] = s; actual.setItem(i, candidate.copy()); found = true;
                }
            }
            if (!found) return null;
        }
        return new Plan(selected, actual);
    }

    private record Plan(int[] slots, CraftingContainer matrix) {}

    /**
     * Removes one item per planned slot for real. If a removal returns a count other than 1 or
     * differs from the planned copy, every stack taken so far, that one included, goes back to its
     * source slot, overflow goes through insertOrDrop, and false ends the craft loop.
     */
    private static boolean extract(IItemHandler inventory, Plan plan, ServerLevel level, PlayableShipEntity ship) {
        ArrayList<ItemStack> taken = new ArrayList<>(); ArrayList<Integer> slots = new ArrayList<>();
        for (int i = 0; i < 9; i++) if (plan.slots[i] >= 0) {
            ItemStack actual = inventory.extractItem(plan.slots[i], 1, false); taken.add(actual); slots.add(plan.slots[i]);
            if (actual.getCount() != 1 || !ItemStack.isSameItemSameComponents(actual, plan.matrix.getItem(i))) {
                for (int r = 0; r < taken.size(); r++) { ItemStack rest = inventory.insertItem(slots.get(r), taken.get(r), false); if (!rest.isEmpty()) insertOrDrop(inventory, rest, level, ship); }
                return false;
            }
        }
        return true;
    }

    private static void insertOrDrop(IItemHandler inventory, ItemStack stack, ServerLevel level, PlayableShipEntity ship) {
        // Inserts a copy of the stack, and whatever does not fit is spawned as an item entity half
        // a block above the ship.
        ItemStack rest = ItemHandlerHelper.insertItemStacked(inventory, stack.copy(), false);
        if (!rest.isEmpty()) level.addFreshEntity(new ItemEntity(level, ship.getX(), ship.getY() + 0.5D, ship.getZ(), rest));
    }

    /**
     * A menu with no type and id -1, used only as the menu argument the transient crafting grids
     * require.
     */
    private static final class DummyMenu extends AbstractContainerMenu {
        private DummyMenu() { super(null, -1); }
        @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
        @Override public boolean stillValid(Player player) { return false; }
    }
}
