package com.brirera.shincolle.compat.fluids;

import net.minecraft.world.item.ItemStack;

/**
 * 可为自身物品堆提供流体句柄的物品。
 */
public interface IFluidItem {

    /**
     * 该物品堆对应的流体处理器。
     */
    IFluidHandler getFluidHandler(ItemStack stack);
}
