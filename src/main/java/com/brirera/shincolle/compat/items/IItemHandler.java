package com.brirera.shincolle.compat.items;

import net.minecraft.world.item.ItemStack;

/**
 * 按槽位读写物品的统一抽象。
 */
public interface IItemHandler {

    int getSlots();

    /**
     * @param slot 槽位索引
     * @return 该槽位当前的 ItemStack
     */
    ItemStack getStackInSlot(int slot);

    /**
     * 尝试向 {@code slot} 插入 {@code stack}。
     * @param slot slot 索引
     * @param stack 要插入的物品
     * @param simulate true=只计数不写入
     * @return 剩余未插入的物品堆
     */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /**
     * @param slot slot 索引
     * @param amount 最多取出量
     * @param simulate true=只计数
     * @return 取出的物品堆，empty=无可取
     */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    /** 默认 64 */
    default int getSlotLimit(int slot) {
        // SlotItemHandler uses this as its max stack size, further capped by each item's own
        // maximum.
        return 64;
    }
}
