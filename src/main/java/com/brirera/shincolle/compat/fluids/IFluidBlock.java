/*
 * Contract for a fluid block: its fluid, plus per-position drain checks, draining and fill
 * fraction in a given level.
 */
package com.brirera.shincolle.compat.fluids;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * 流体方块接口：Fluid 反查、抽取判定与抽取、填充百分比。
 */
public interface IFluidBlock {

    Fluid getFluid();

    FluidStack drain(Level world, BlockPos pos, boolean doDrain);

    boolean canDrain(Level world, BlockPos pos);

    float getFilledPercentage(Level world, BlockPos pos);
}
