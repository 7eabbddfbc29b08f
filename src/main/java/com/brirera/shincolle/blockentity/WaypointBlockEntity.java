/*
 * Represents one node of a linked route: it stores an optional owner, optional previous and next
 * node positions, and an index into a table of dwell times. Each mutator marks the entity dirty
 * and, on the server, sends a block update so clients get the full saved state. linkTo writes this
 * node's next and, usually, the destination's previous, building the chain that ships follow
 * through WaypointNode.
 */
package com.brirera.shincolle.blockentity;

import com.brirera.shincolle.init.ModBlockEntities;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class WaypointBlockEntity extends BlockEntity implements WaypointNode {
    public static final int MAX_LINK_DISTANCE = 48;

    /**
     * Dwell times in ticks, picked by stayMode; at 20 ticks per second, 1,200 is one minute and
     * 72,000 one hour.
     */
    private static final int[] STAY_TICKS = {
            0, 100, 200, 300, 400, 500, 1_200, 2_400, 3_600, 4_800, 6_000,
            12_000, 24_000, 36_000, 48_000, 60_000, 72_000
    };

    private @Nullable UUID owner;
    private @Nullable BlockPos previous;
    private @Nullable BlockPos next;
    private int stayMode;

    public WaypointBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WAYPOINT.get(), pos, state);
    }

    public Optional<UUID> owner() {
        return Optional.ofNullable(owner);
    }

    @Override
    public BlockPos nodePosition() {
        return getBlockPos();
    }

    @Override
    public boolean isOwnedBy(UUID playerId) {
        return owner != null && owner.equals(playerId);
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        changedAndSync();
    }

    @Override
    public Optional<BlockPos> previous() {
        return Optional.ofNullable(previous);
    }

    @Override
    public Optional<BlockPos> next() {
        return Optional.ofNullable(next);
    }

    public int stayMode() {
        return stayMode;
    }

    @Override
    public int stayTicks() {
        // stayMode is kept within the table by cycleStayMode and by the clamp on load.
        return STAY_TICKS[stayMode];
    }

    public void cycleStayMode() {
        // Wraps from the last index, 16, back to 0.
        stayMode = (stayMode + 1) % STAY_TICKS.length;
        changedAndSync();
    }

    public void linkTo(WaypointBlockEntity destination) {
        next = destination.getBlockPos().immutable();
        // The destination's previous is set only if the destination's next does not already point
        // here; if B.next is A, linking A to B leaves B.previous unchanged.
        if (destination.next().filter(getBlockPos()::equals).isEmpty()) {
            destination.previous = getBlockPos().immutable();
            destination.changedAndSync();
        }
        changedAndSync();
    }

    @Override
    public void setPreviousNode(BlockPos pos) {
        previous = pos.immutable();
        changedAndSync();
    }

    @Override
    public void setNextNode(BlockPos pos) {
        next = pos.immutable();
        changedAndSync();
    }

    private void changedAndSync() {
        setChanged();
        // Block updates are sent only from the server, which pushes the new state to watching
        // clients.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        if (previous != null) {
            // Positions are packed into one long and read back with BlockPos.of.
            tag.putLong("Previous", previous.asLong());
        }
        if (next != null) {
            tag.putLong("Next", next.asLong());
        }
        tag.putInt("StayMode", stayMode);
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        previous = tag.contains("Previous") ? BlockPos.of(tag.getLong("Previous")) : null;
        next = tag.contains("Next") ? BlockPos.of(tag.getLong("Next")) : null;
        // Clamped to the table, so a stored 99 loads as 16, -3 as 0, and a missing key as 0.
        stayMode = Math.max(0, Math.min(STAY_TICKS.length - 1, tag.getInt("StayMode")));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithFullMetadata(registries);
    }

    @Override
    public @Nullable ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        if (tag != null) {
            // Loads the packet tag directly; keys the tag lacks clear owner, previous and next on
            // the client.
            loadAdditional(tag, registries);
        }
    }
}
