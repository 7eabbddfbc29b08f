package com.brirera.shincolle.tileentity;

/** Furnace (tile) interface that burns fluid fuel.
 */
public interface ITileLiquidFurnace extends ITileFurnace {

	/** @return stored fluid fuel amount */
	int getFluidFuelAmount();

	/** @param  espMax : maximum amount of fuel to be consumed.
	 *  @return amount of fuel consumed
	 */
	int consumeFluidFuel(int espMax);
}
