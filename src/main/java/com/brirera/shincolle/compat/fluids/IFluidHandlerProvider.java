/*
 * Lets an object supply its IFluidHandler; FluidUtil.getFluidHandler(Object) checks for this
 * interface.
 */
package com.brirera.shincolle.compat.fluids;

/**
 * 能提供流体句柄的对象。
 */
public interface IFluidHandlerProvider {

    IFluidHandler getFluidHandler();
}
