/*
 * Maps the three vanilla bucket items to and from fluid stacks. A water or lava bucket counts as
 * BUCKET_VOLUME of that fluid, and filling turns an empty bucket into the matching full one. These
 * methods only pick a result item; they do not change the stack passed in.
 */
package com.brirera.shincolle.compat.fluids;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 简化的流体容器注册表：只识别原版空桶、水桶与岩浆桶。
 */
public final class FluidContainerRegistry {

    /**
     * One bucket in mB: filled buckets report exactly this amount, and filling needs at least this
     * much.
     */
    public static final int BUCKET_VOLUME = 1000;

    private FluidContainerRegistry() {}

    /**
     * 获取某个已填充物品对应的流体堆，没有则 null。水桶/岩浆桶各对应一桶的量。
     */
    public static FluidStack getFluidForFilledItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        if (stack.getItem() == Items.LAVA_BUCKET) {
            return new FluidStack(FluidRegistry.LAVA, BUCKET_VOLUME);
        } else if (stack.getItem() == Items.WATER_BUCKET) {
            return new FluidStack(FluidRegistry.WATER, BUCKET_VOLUME);
        }
        return null;
    }

    public static boolean isFilledContainer(ItemStack stack) {
        return getFluidForFilledItem(stack) != null;
    }

    public static ItemStack drainFluidContainer(ItemStack container) {
        // Any bucket that getFluidForFilledItem recognises drains to a fresh empty bucket;
        // anything else, including an empty bucket, gives EMPTY.
        if (isFilledContainer(container)) {
            return new ItemStack(Items.BUCKET);
        }
        return ItemStack.EMPTY;
    }

    /**
     * 将空桶转换成盛装给定流体的桶；流体不足一桶或不是水/岩浆时返回空。
     */
    public static ItemStack fillFluidContainer(FluidStack fluid, ItemStack container) {
        if (container == null || container.getItem() != Items.BUCKET) return ItemStack.EMPTY;
        // Surplus fluid is not consumed here: a 1500 mB water stack still yields one water bucket,
        // and the caller must remove the 1000 mB itself.
        if (fluid == null || fluid.amount < BUCKET_VOLUME) return ItemStack.EMPTY;
        if (fluid.getFluid() == FluidRegistry.LAVA) {
            return new ItemStack(Items.LAVA_BUCKET);
        } else if (fluid.getFluid() == FluidRegistry.WATER) {
            return new ItemStack(Items.WATER_BUCKET);
        }
        return ItemStack.EMPTY;
    }
}
