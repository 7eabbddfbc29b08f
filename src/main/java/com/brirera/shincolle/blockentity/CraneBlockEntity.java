/*
 * Moves items between a paired block and the cargo of a ship owned by the crane's owner, while the
 * crane is active and the ship is in a box below it. The paired block must expose an item, fluid
 * or energy capability. Every 16th server tick, serverTick picks the held or nearest owned ship,
 * lets CraneResources do its share, then moves at most one stack, loading first. As a waypoint
 * node, canDepart holds a ship and records it in dockedShip until the stop mode is met; departed
 * or releaseDockedShip clears that record. Every setting change goes through changedAndSync and is
 * saved to NBT.
 */
package com.brirera.shincolle.blockentity;

import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.init.ModBlockEntities;
import com.brirera.shincolle.menu.CraneMenu;
import com.brirera.shincolle.team.TeamRelations;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class CraneBlockEntity extends BlockEntity implements WaypointNode, MenuProvider {
    public static final int MAX_PAIR_DISTANCE = 48;

    /**
     * LOAD_TO_SHIP moves from the paired block into ship cargo using filter slots 0-8,
     * UNLOAD_TO_CONTAINER moves cargo into the block using slots 9-17, and BOTH tries loading
     * before unloading.
     */
    public enum DirectionMode { LOAD_TO_SHIP, UNLOAD_TO_CONTAINER, BOTH }

    private UUID owner;
    private BlockPos containerPos;
    private BlockPos previous;
    private BlockPos next;
    private boolean active;
    private DirectionMode direction = DirectionMode.LOAD_TO_SHIP;
    /**
     * Ranges over 0-24. Modes 0-4 pick the transfer condition in canDepartTransfer, and 5-24 are
     * the timed waits from waitTicks.
     */
    private int stopMode;
    private boolean checkNbt;
    private boolean checkTags;
    /**
     * Bit i set makes filter slot i exclude matching items instead of requiring them.
     */
    private int negativeMask;
    private final CraneResources resources = new CraneResources(this::changedAndSync);
    public CraneResources resources() { return resources; }

    // Slots 0-8 filter loading into the ship, slots 9-17 filter unloading into the container.
    private final ItemStackHandler filters = new ItemStackHandler(18) {
        @Override protected void onContentsChanged(int slot) { changedAndSync(); }
    };
    /**
     * UUID of the ship canDepart is holding. dockTicks counts canDepart calls for that ship and is
     * compared with waitTicks in the timed modes.
     */
    private UUID dockedShip;
    private int dockTicks;
    /**
     * Advances only once the active, owner and pairing checks in serverTick pass, and gates
     * transfers to every 16th such tick.
     */
    private int tick;

    public CraneBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CRANE.get(), pos, state);
    }

    public Optional<UUID> owner() { return Optional.ofNullable(owner); }
    @Override public BlockPos nodePosition() { return getBlockPos(); }
    /**
     * Centre of the crane block, two blocks below it; findShip ranks candidate ships by distance
     * to this same point.
     */
    @Override public Vec3 navigationTarget() {
        return new Vec3(worldPosition.getX() + 0.5D, worldPosition.getY() - 2.0D,
                worldPosition.getZ() + 0.5D);
    }
    @Override public boolean isOwnedBy(UUID candidate) {
        return owner != null && owner.equals(candidate);
    }
    public boolean isUsableBy(Player player) {
        // && binds tighter than ||, so the owner null check only guards the ally test. The owner
        // and players with permission level 2 pass regardless.
        return isOwnedBy(player.getUUID()) || player.hasPermissions(2) || owner != null
                && TeamRelations.isAlly(player, new TeamRelations.Side(
                        TeamRelations.Side.Kind.PLAYER, owner), TeamRelations.side(player));
    }
    public void setOwner(UUID owner) { this.owner = owner; changedAndSync(); }
    public Optional<BlockPos> containerPos() { return Optional.ofNullable(containerPos); }
    public boolean isActive() { return active; }
    public DirectionMode direction() { return direction; }
    public int stopMode() { return stopMode; }
    public boolean checkNbt() { return checkNbt; }
    public boolean checkTags() { return checkTags; }
    public ItemStackHandler filters() { return filters; }
    public boolean negativeFilter(int slot) { return (negativeMask & (1 << slot)) != 0; }

    @Override public Optional<BlockPos> previous() { return Optional.ofNullable(previous); }
    @Override public Optional<BlockPos> next() { return Optional.ofNullable(next); }
    @Override public int stayTicks() { return 0; }
    @Override public void setPreviousNode(BlockPos previous) {
        this.previous = previous.immutable(); changedAndSync();
    }
    @Override public void setNextNode(BlockPos next) {
        this.next = next.immutable(); changedAndSync();
    }

    /**
     * Rejects the crane's own position and anything farther than the configured distance, compared
     * squared (a limit of 16 gives distSqr at most 256). The target must have a block entity with
     * at least one of the three capabilities as reported by CraneResources.capability.
     */
    public boolean pairContainer(BlockPos candidate) {
        int max = ShipRuntimeConfig.containerDistance();
        if (level == null || candidate.equals(worldPosition)
                || worldPosition.distSqr(candidate) > max * max) return false;
        BlockEntity entity = level.getBlockEntity(candidate);
        if (entity == null || CraneResources.capability(entity, Capabilities.ItemHandler.BLOCK) == null
                && CraneResources.capability(entity, Capabilities.FluidHandler.BLOCK) == null
                && CraneResources.capability(entity, Capabilities.EnergyStorage.BLOCK) == null) {
            return false;
        }
        containerPos = candidate.immutable(); changedAndSync(); return true;
    }
    /**
     * Switching off releases any held ship so it can leave.
     */
    public void toggleActive() { active = !active; if (!active) releaseDockedShip(); changedAndSync(); }
    public void toggleDirection() {
        // Cycles LOAD_TO_SHIP, UNLOAD_TO_CONTAINER, BOTH, then back to LOAD_TO_SHIP.
        direction = DirectionMode.values()[(direction.ordinal() + 1) % DirectionMode.values().length];
        changedAndSync();
    }
    /**
     * Mode 24 wraps back to 0.
     */
    public void cycleStopMode() { stopMode = (stopMode + 1) % 25; changedAndSync(); }
    public void toggleCheckNbt() { checkNbt = !checkNbt; changedAndSync(); }
    public void toggleCheckTags() { checkTags = !checkTags; changedAndSync(); }
    /**
     * Out-of-range slots are ignored. The negative bit is only kept for a non-empty stack, so
     * clearing a slot also clears its bit. The filter's count serves as the target amount in stop
     * modes 3 and 4.
     */
    public void setFilter(int slot, ItemStack stack, boolean negative) {
        if (slot < 0 || slot >= filters.getSlots()) return;
        filters.setStackInSlot(slot, stack.isEmpty() ? ItemStack.EMPTY : stack.copy());
        if (negative && !stack.isEmpty()) negativeMask |= 1 << slot;
        else negativeMask &= ~(1 << slot);
        changedAndSync();
    }

    @Override public Component getDisplayName() { return Component.translatable("block.shincolle.crane"); }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new CraneMenu(id, inventory, this);
    }

    /**
     * The resource signal and stale-ship check run every tick, even when the crane is inactive, so
     * a ship that died or left the area stops being held.
     */
    public static void serverTick(
            Level level, BlockPos pos, BlockState state, CraneBlockEntity crane) {
        crane.resources.tickSignal();
        if (crane.dockedShip != null && crane.dockedShip(level).isEmpty()) crane.releaseDockedShip();
        if (!crane.active || crane.owner == null || crane.containerPos == null) return;
        if (++crane.tick % 16 != 0 || !level.hasChunkAt(crane.containerPos)) return;
        BlockEntity entity = level.getBlockEntity(crane.containerPos);
        // The paired block is gone, so the crane unpairs itself and switches off.
        if (entity == null) {
            crane.releaseDockedShip(); crane.containerPos = null;
            crane.active = false; crane.changedAndSync(); return;
        }
        IItemHandler container = CraneResources.capability(entity, Capabilities.ItemHandler.BLOCK);
        PlayableShipEntity ship = crane.findShip(level).orElse(null);
        // Runs even with no ship (null) or no item handler, so fluids and energy are handled
        // independently of items.
        crane.resources.tick(entity, ship);
        if (container == null || ship == null || !crane.resources.itemsEnabled()) return;
        boolean moved = false;
        // Unloading only runs when loading moved nothing, so BOTH moves at most one stack per
        // cycle.
        if (crane.direction != DirectionMode.UNLOAD_TO_CONTAINER)
            moved = crane.moveOneStack(container, ship.cargo(), 0);
        if (!moved && crane.direction != DirectionMode.LOAD_TO_SHIP)
            moved = crane.moveOneStack(ship.cargo(), container, 9);
        if (moved) crane.setChanged();
    }

    /**
     * Box from 7 to 8 blocks around the block corner horizontally and from 8 below up to the
     * crane's top. A crane at (0,64,0) covers (-7,56,-7) to (8,65,8).
     */
    private AABB transferArea() {
        return new AABB(worldPosition.getX() - 7D, worldPosition.getY() - 8D,
                worldPosition.getZ() - 7D, worldPosition.getX() + 8D,
                worldPosition.getY() + 1D, worldPosition.getZ() + 8D);
    }
    /**
     * The held ship counts only while the server still resolves it, it is alive, it is owned by
     * the crane's owner and it touches the transfer area. An empty result makes serverTick release
     * it.
     */
    private Optional<PlayableShipEntity> dockedShip(Level level) {
        if (dockedShip == null || !(level instanceof ServerLevel server)
                || !(server.getEntity(dockedShip) instanceof PlayableShipEntity ship)
                || !ship.isAlive() || !isOwnedBy(ship.getOwnerUUID())
                || !transferArea().intersects(ship.getBoundingBox())) {
            return Optional.empty();
        }
        return Optional.of(ship);
    }
    private Optional<PlayableShipEntity> findShip(Level level) {
        Optional<PlayableShipEntity> docked = dockedShip(level);
        if (docked.isPresent()) return docked;
        // owner is non-null here because serverTick returns early without one.
        return level.getEntitiesOfClass(PlayableShipEntity.class, transferArea(),
                        ship -> ship.isAlive() && owner.equals(ship.getOwnerUUID())).stream()
                .min(Comparator.comparingDouble(ship -> ship.distanceToSqr(
                        worldPosition.getX() + 0.5D,
                        worldPosition.getY() - 2.0D,
                        worldPosition.getZ() + 0.5D)));
    }
    /**
     * Lets the ship go when the crane is off, unpaired, the ship isn't the owner's or the paired
     * block is gone. Keeps it while the paired chunk is unloaded. A different ship replaces the
     * held one with dockTicks reset, and each call adds one tick.
     */
    @Override public boolean canDepart(PlayableShipEntity ship) {
        if (!active || level == null || containerPos == null || !isOwnedBy(ship.getOwnerUUID())) {
            if (ship.getUUID().equals(dockedShip)) releaseDockedShip();
            return true;
        }
        if (!level.hasChunkAt(containerPos)) return false;
        BlockEntity entity = level.getBlockEntity(containerPos);
        IItemHandler container = CraneResources.capability(entity, Capabilities.ItemHandler.BLOCK);
        if (entity == null) {
            if (ship.getUUID().equals(dockedShip)) releaseDockedShip();
            return true;
        }
        if (!ship.getUUID().equals(dockedShip)) {
            releaseDockedShip(); dockedShip = ship.getUUID();
            dockTicks = 0;
        }
        ship.setCraneState(2); resources.setWorking(true); dockTicks++;
        // Timed modes ignore cargo and resources entirely.
        if (stopMode >= 5) return dockTicks >= waitTicks(stopMode);
        if (!resources.canDepart(entity, ship, stopMode)) return false;
        // Once resources allow it, the ship leaves at once if the paired block has no item handler
        // or items are disabled.
        if (container == null || !resources.itemsEnabled()) return true;
        // BOTH holds the ship until the load and unload conditions are both satisfied.
        if (direction == DirectionMode.BOTH)
            return canDepartTransfer(container, ship.cargo(), 0)
                    && canDepartTransfer(ship.cargo(), container, 9);
        IItemHandler from = direction == DirectionMode.LOAD_TO_SHIP ? container : ship.cargo();
        IItemHandler to = direction == DirectionMode.LOAD_TO_SHIP ? ship.cargo() : container;
        return canDepartTransfer(from, to, direction == DirectionMode.LOAD_TO_SHIP ? 0 : 9);
    }

    private boolean canDepartTransfer(IItemHandler from, IItemHandler to, int filterOffset) {
        if (stopMode >= 5) return dockTicks >= waitTicks(stopMode);
        if (stopMode == 3) return amountCondition(to, filterOffset, true);
        if (stopMode == 4) return amountCondition(from, filterOffset, false);
        if (stopMode == 1) return destinationFull(from, to, filterOffset);
        if (stopMode == 2) return !hasAllowedSource(from, filterOffset);
        // Mode 0 departs once no allowed stack can move in either amount.
        return !canMoveOneStack(from, to, filterOffset);
    }

    @Override public void departed(PlayableShipEntity ship) {
        // Ignores departures of ships other than the held one.
        if (ship.getUUID().equals(dockedShip)) {
            resources.departed(); ship.setCraneState(0);
            dockedShip = null; dockTicks = 0;
        }
    }

    private void releaseDockedShip() {
        resources.setWorking(false);
        if (dockedShip != null && level instanceof ServerLevel server
                && server.getEntity(dockedShip) instanceof PlayableShipEntity ship) {
            ship.setCraneState(0);
        }
        dockedShip = null; dockTicks = 0;
    }

    // Stop modes 5-24 are timed waits in steps of 16 ticks, 5 seconds, 1 minute and 10 minutes.
    public static int waitTicks(int mode) {
        if (mode >= 5 && mode <= 9) return (mode - 4) * 16;
        if (mode <= 14) return (mode - 9) * 100;
        if (mode <= 19) return (mode - 14) * 1_200;
        if (mode <= 24) return (mode - 19) * 12_000;
        return 0;
    }

    /**
     * Sums matching items in the inventory for each positive filter of the half. reached=true
     * needs every sum to be at least the filter count; false needs every sum to be at most it. For
     * a 32-iron filter, 40 in cargo meets reached. With no positive filter it returns true, so
     * modes 3 and 4 then move nothing.
     */
    private boolean amountCondition(IItemHandler inventory, int filterOffset, boolean reached) {
        boolean hasRule = false;
        for (int slot = filterOffset; slot < filterOffset + 9; slot++) {
            ItemStack filter = filters.getStackInSlot(slot);
            if (filter.isEmpty() || negativeFilter(slot)) continue;
            hasRule = true;
            int amount = 0;
            for (int i = 0; i < inventory.getSlots(); i++) {
                ItemStack stack = inventory.getStackInSlot(i);
                if (matches(stack, filter)) amount += stack.getCount();
            }
            if (reached ? amount < filter.getCount() : amount > filter.getCount()) return false;
        }
        return true;
    }
    /**
     * Simulates only: true if any allowed extractable stack of up to 64 would fit at least partly.
     */
    private boolean canMoveOneStack(IItemHandler from, IItemHandler to, int filterOffset) {
        for (int slot = 0; slot < from.getSlots(); slot++) {
            ItemStack stack = from.extractItem(slot, 64, true);
            if (stack.isEmpty() || !allowed(stack, filterOffset)) continue;
            ItemStack remaining = ItemHandlerHelper.insertItemStacked(to, stack.copy(), true);
            if (remaining.getCount() < stack.getCount()) return true;
        }
        return false;
    }
    private boolean hasAllowedSource(IItemHandler from, int filterOffset) {
        for (int slot = 0; slot < from.getSlots(); slot++) {
            ItemStack stack = from.extractItem(slot, 64, true);
            if (!stack.isEmpty() && allowed(stack, filterOffset)) return true;
        }
        return false;
    }
    /**
     * True only when allowed source items exist and none of them fits at all. An empty source
     * returns false, so mode 1 keeps the ship.
     */
    private boolean destinationFull(IItemHandler from, IItemHandler to, int filterOffset) {
        boolean hasSource = false;
        for (int slot = 0; slot < from.getSlots(); slot++) {
            ItemStack stack = from.extractItem(slot, 64, true);
            if (stack.isEmpty() || !allowed(stack, filterOffset)) continue;
            hasSource = true;
            ItemStack remaining = ItemHandlerHelper.insertItemStacked(to, stack.copy(), true);
            if (remaining.getCount() < stack.getCount()) return false;
        }
        return hasSource;
    }
    /**
     * Inserts for real first and then extracts exactly what was accepted, so items that don't fit
     * stay put. A slot of 64 into a destination with room for 20 moves 20 and leaves 44.
     */
    private boolean moveOneStack(IItemHandler from, IItemHandler to, int filterOffset) {
        for (int slot = 0; slot < from.getSlots(); slot++) {
            ItemStack stack = from.extractItem(slot, 64, true);
            if (stack.isEmpty() || !allowed(stack, filterOffset)) continue;
            // Rechecked before each move so loading or unloading stops as soon as the target
            // amount is reached.
            if (stopMode == 3 && amountCondition(to, filterOffset, true)) return false;
            if (stopMode == 4 && amountCondition(from, filterOffset, false)) return false;
            ItemStack copy = stack.copy();
            ItemStack remaining = ItemHandlerHelper.insertItemStacked(to, copy, false);
            int moved = stack.getCount() - remaining.getCount();
            if (moved <= 0) continue;
            from.extractItem(slot, moved, false);
            return true;
        }
        return false;
    }
    /**
     * A matching negative filter always rejects. Positive filters act as a whitelist, and with
     * none set any item not excluded passes.
     */
    private boolean allowed(ItemStack stack, int filterOffset) {
        boolean hasPositive = false;
        boolean matchedPositive = false;
        for (int slot = filterOffset; slot < filterOffset + 9; slot++) {
            ItemStack filter = filters.getStackInSlot(slot);
            if (filter.isEmpty()) continue;
            boolean same = matches(stack, filter);
            if (negativeFilter(slot) && same) return false;
            if (!negativeFilter(slot)) {
                hasPositive = true;
                matchedPositive |= same;
            }
        }
        return !hasPositive || matchedPositive;
    }
    private boolean matches(ItemStack stack, ItemStack filter) {
        boolean same = stack.is(filter.getItem());
        if (!same && checkTags) same = filter.getTags().anyMatch(stack::is);
        // isSameItemSameComponents also needs the same item, so with both flags on a tag-only
        // match fails.
        return same && (!checkNbt || ItemStack.isSameItemSameComponents(stack, filter));
    }

    /**
     * Marks the entity for saving and, on the server, sends the block to clients and updates
     * neighbours.
     */
    private void changedAndSync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
            level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        }
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Unset links and owner are omitted, and positions are stored as packed longs.
        if (owner != null) tag.putUUID("Owner", owner);
        if (containerPos != null) tag.putLong("Container", containerPos.asLong());
        if (previous != null) tag.putLong("Previous", previous.asLong());
        if (next != null) tag.putLong("Next", next.asLong());
        tag.putBoolean("Active", active);
        tag.putString("Direction", direction.name()); tag.putInt("StopMode", stopMode);
        tag.putBoolean("CheckNbt", checkNbt); tag.putBoolean("CheckTags", checkTags);
        tag.putInt("NegativeMask", negativeMask);
        tag.put("Filters", filters.serializeNBT(registries));
        tag.put("Resources", resources.save(registries));
    }
    @Override public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Missing keys load as null, false or 0. dockedShip and dockTicks aren't saved, so after a
        // reload the next canDepart call claims the ship again from zero.
        super.loadAdditional(tag, registries); resources.load(registries, tag.getCompound("Resources"));
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        containerPos = tag.contains("Container") ? BlockPos.of(tag.getLong("Container")) : null;
        previous = tag.contains("Previous") ? BlockPos.of(tag.getLong("Previous")) : null;
        next = tag.contains("Next") ? BlockPos.of(tag.getLong("Next")) : null;
        active = tag.getBoolean("Active");
        // Clamped so a corrupt value can't leave the 0-24 range that cycleStopMode and waitTicks
        // assume.
        stopMode = Mth.clamp(tag.getInt("StopMode"), 0, 24);
        checkNbt = tag.getBoolean("CheckNbt"); checkTags = tag.getBoolean("CheckTags");
        // One bit per filter slot.
        negativeMask = tag.getInt("NegativeMask") & 0x3FFFF;
        if (tag.contains("Filters")) filters.deserializeNBT(registries, tag.getCompound("Filters"));
        // An unknown or missing direction name falls back to LOAD_TO_SHIP.
        try { direction = DirectionMode.valueOf(tag.getString("Direction")); }
        catch (IllegalArgumentException ignored) { direction = DirectionMode.LOAD_TO_SHIP; }
    }
    public IFluidHandler fluidCapability(Direction side) {
        // Fluid and energy are exposed on every side except the bottom, and on no side once
        // removed.
        return isRemoved() || side == Direction.DOWN ? null : resources.fluid();
    }
    public IEnergyStorage energyCapability(Direction side) {
        return isRemoved() || side == Direction.DOWN ? null : resources.energy();
    }
    /**
     * Releases a held ship before removal so it doesn't stay held by a crane that no longer
     * exists.
     */
    @Override public void setRemoved() { releaseDockedShip(); super.setRemoved(); }
}
