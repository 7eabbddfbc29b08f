package com.brirera.shincolle.tileentity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Base of the legacy tile entities: legacy name, GUI id and NBT hooks. */
public class BasicTileEntity extends BlockEntity {

    public BasicTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public String getRegName() {
        return getClass().getSimpleName();
    }

    /** -1: the tile has no GUI */
    public int getGuiIntID() {
        return -1;
    }

    /** called by BasicBlock before the block entity is removed with its block */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    }

    public void readFromNBT(CompoundTag nbt) {
    }

    public CompoundTag writeToNBT(CompoundTag nbt) {
        return nbt;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        readFromNBT(tag);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        writeToNBT(tag);
    }
}
