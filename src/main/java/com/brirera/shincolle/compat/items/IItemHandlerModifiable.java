package com.brirera.shincolle.compat.items;

import net.minecraft.world.item.ItemStack;

/**
 * 可直接设置槽位内容的 IItemHandler：额外提供
 * {@link #setStackInSlot(int, ItemStack) setStackInSlot}。
 */
public interface IItemHandlerModifiable extends IItemHandler {

    /**
     * SlotItemHandler.set requires the handler to implement this; mayPlace uses it to empty the
     * slot temporarily.
     */
    void setStackInSlot(int slot, ItemStack stack);
}
