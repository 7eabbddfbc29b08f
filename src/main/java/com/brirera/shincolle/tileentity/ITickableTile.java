package com.brirera.shincolle.tileentity;

/**
 * The floodlight counts its timers in calls to update(), one call per tick.
 */
public interface ITickableTile
{
	/** TICKABLE TILE ENTITY INTERFACE (FOR LEGACY UPDATE TICK WORKS)
	 */


	void update();

}
