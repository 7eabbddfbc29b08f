/*
 * Contract for items that keep fluid per stack; contents, capacity, fill and drain all take the
 * ItemStack holding that state.
 */
package com.brirera.shincolle.compat.fluids;

import net.minecraft.world.item.ItemStack;

/**
 * 可盛装流体的物品接口。
 */
public interface IFluidContainerItem {

    FluidStack getFluid(ItemStack container);

    int getCapacity(ItemStack container);

    int fill(ItemStack container, FluidStack resource, boolean doFill);

    FluidStack drain(ItemStack container, int maxDrain, boolean doDrain);
}
