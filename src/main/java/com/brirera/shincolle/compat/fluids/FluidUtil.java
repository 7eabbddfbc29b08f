package com.brirera.shincolle.compat.fluids;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 流体工具方法：
 * {@link #getFluidHandler(Object)} / {@link #getFluidContained(ItemStack)} /
 * {@link #tryFluidTransfer(IFluidHandler, IFluidHandler, int, boolean)} 等。
 */
public final class FluidUtil {

    private FluidUtil() {}

    /**
     * 从物品堆取流体句柄：仅当物品实现 {@link IFluidItem} 时返回，否则 null。
     */
    public static IFluidHandler getFluidHandler(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        Item item = stack.getItem();
        if (item instanceof IFluidItem) {
            return ((IFluidItem) item).getFluidHandler(stack);
        }
        return null;
    }

    /**
     * 取流体句柄：先看 ItemStack，再看 IFluidHandler 本身，再看 IFluidHandlerProvider。
     */
    public static IFluidHandler getFluidHandler(Object provider) {
        // Order matters: an ItemStack is resolved through its item rather than tested as a
        // handler.
        if (provider instanceof ItemStack) {
            return getFluidHandler((ItemStack) provider);
        }
        if (provider instanceof IFluidHandler) {
            return (IFluidHandler) provider;
        }
        if (provider instanceof IFluidHandlerProvider) {
            return ((IFluidHandlerProvider) provider).getFluidHandler();
        }
        return null;
    }

    public static boolean hasFluidHandler(Object provider) {
        return getFluidHandler(provider) != null;
    }

    /**
     * 取容器内实际持有的流体堆（而非容器容量）。
     *
     * <p>先查注册表中的水桶/岩浆桶映射；否则对物品的 {@link IFluidHandler}
     * 调用 {@code drain(Integer.MAX_VALUE, false)}，仅查询不改动。</p>
     */
    public static FluidStack getFluidContained(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        // Vanilla buckets do not implement IFluidItem, so the registry mapping must be checked
        // first or they would report no fluid.
        FluidStack bucket = FluidContainerRegistry.getFluidForFilledItem(stack);
        if (bucket != null) return bucket;
        IFluidHandler handler = getFluidHandler(stack);
        if (handler == null) return null;
        // Draining the maximum with doDrain false reports the full contents without changing the
        // item.
        return handler.drain(Integer.MAX_VALUE, false);
    }

    /**
     * 在两个流体句柄间移动流体：
     * 1. 从 src 仅查询可取量（doDrain=false）
     * 2. 查询 dest 能接收多少（doFill=false）
     * 3. 按该量对 src 执行 drain(doTransfer)
     * 4. 把取出的流体 fill 进 dest(doTransfer)，并把实际填入量写回返回值
     *
     * @param dest 目标句柄
     * @param src  源句柄
     * @param maxAmount mB 上限
     * @param doTransfer 是否真正写入；false 只计数
     * @return 实际转移的流体堆，失败时 null
     */
    public static FluidStack tryFluidTransfer(IFluidHandler dest, IFluidHandler src,
                                              int maxAmount, boolean doTransfer) {
        if (dest == null || src == null) return null;
        FluidStack drainable = src.drain(maxAmount, false);
        if (drainable == null || drainable.amount <= 0) return null;

        // Offering the drainable stack lets dest cap the amount: src holds 1500, maxAmount is
        // 1000, dest has room for 600, so 600 is drained.
        int fillable = dest.fill(drainable, false);
        if (fillable <= 0) return null;

        // With doTransfer false both this drain and the fill below only simulate, so the returned
        // amount is a prediction.
        FluidStack drained = src.drain(fillable, doTransfer);
        if (drained == null) return null;

        int filled = dest.fill(drained, doTransfer);
        // The result reports what dest accepted, which can be less than what src gave up, and can
        // be 0.
        drained.amount = filled; // 把实际填入量回写给返回值
        return drained;
    }

    /**
     * 是否为空桶、水桶或岩浆桶。
     */
    public static boolean isBucket(ItemStack stack) {
        return stack != null
                && (stack.getItem() == Items.BUCKET
                || stack.getItem() == Items.WATER_BUCKET
                || stack.getItem() == Items.LAVA_BUCKET);
    }
}
