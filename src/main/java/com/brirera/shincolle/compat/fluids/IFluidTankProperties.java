package com.brirera.shincolle.compat.fluids;

/**
 * 储罐属性的只读查询接口，由 IFluidHandler 暴露。
 */
public interface IFluidTankProperties {

    /** 当前装在 tank 里的流体堆，空则可 null */
    FluidStack getContents();

    /** 容量上限 mB */
    int getCapacity();

    /**
     * FluidUtil transfers rely only on fill and drain results, never on these flags.
     */
    boolean canFill();

    boolean canDrain();

    /**
     * 该 tank 是否接受注入给定流体。
     */
    boolean canFillFluidType(FluidStack fluidStack);

    boolean canDrainFluidType(FluidStack fluidStack);
}
