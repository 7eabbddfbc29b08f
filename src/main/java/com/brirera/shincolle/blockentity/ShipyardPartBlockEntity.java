/*
 * Records which master block this block belongs to, as a position only, and looks up the
 * LargeShipyardBlockEntity at that position each time it is asked for. join and leave set or clear
 * the position and mark the entity dirty so it is saved under "Master".
 */
package com.brirera.shincolle.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class ShipyardPartBlockEntity extends BlockEntity {

    @Nullable
    private BlockPos master;

    protected ShipyardPartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean hasMaster() {
        return master != null;
    }

    public boolean isMaster() {
        // True only when the stored master position is this block's own position; with no master,
        // equals(null) yields false.
        return getBlockPos().equals(master);
    }

    @Nullable
    public BlockPos masterPos() {
        return master;
    }

    @Nullable
    public LargeShipyardBlockEntity master() {
        // Yields null when no master is set, the level is not attached, or the block entity at the
        // stored position is not a LargeShipyardBlockEntity.
        return master != null && level != null
                && level.getBlockEntity(master) instanceof LargeShipyardBlockEntity shipyard ? shipyard : null;
    }

    public void join(BlockPos masterPos) {
        // Stores an immutable copy, so a mutable position passed in cannot later move the stored
        // master.
        this.master = masterPos.immutable();
        setChanged();
    }

    public void leave() {
        this.master = null;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (master != null) {
            tag.put("Master", NbtUtils.writeBlockPos(master));
        }
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing or unreadable "Master" entry loads as null, so the part comes back without a
        // master.
        master = NbtUtils.readBlockPos(tag, "Master").orElse(null);
    }
}
