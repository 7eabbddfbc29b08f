package com.brirera.shincolle.compat.fluids;

/**
 * 流体句柄接口：查询储罐属性、注入与抽取流体。
 * {@code doFill}/{@code doDrain} 为 false 时只模拟、不改动状态。
 */
public interface IFluidHandler {

    IFluidTankProperties[] getTankProperties();

    int fill(FluidStack resource, boolean doFill);

    FluidStack drain(FluidStack resource, boolean doDrain);

    /**
     * FluidUtil calls this with doDrain false to read contents without changing them.
     */
    FluidStack drain(int maxDrain, boolean doDrain);
}
