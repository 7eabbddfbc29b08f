/*
 * Declares paired getters and setters for a furnace's consumed, goal, remaining and maximum power
 * values, plus the float getFuelMagni.
 */
package com.brirera.shincolle.tileentity;

public interface ITileFurnace
{
	/** Furnace (tile) interface */

	int getPowerConsumed();
	void setPowerConsumed(int value);
	int getPowerGoal();
	void setPowerGoal(int value);
	int getPowerRemained();
	void setPowerRemained(int value);
	int getPowerMax();
	void setPowerMax(int value);
	float getFuelMagni();


}
