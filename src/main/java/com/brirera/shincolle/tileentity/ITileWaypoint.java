package com.brirera.shincolle.tileentity;

import com.brirera.shincolle.entity.IShipOwner;

import net.minecraft.core.BlockPos;

/**
 * Also a guard point, so a waypoint can be used wherever an ITileGuardPoint is accepted, and it
 * has an owner through IShipOwner.
 */
public interface ITileWaypoint extends IShipOwner, ITileGuardPoint
{

	/** WAYPOINT FOR NON-COMBAT SHIP ENTITY
	 * this interface provide functions for non-combat ship's traveling behavior
	 */


	void setLastWaypoint(BlockPos pos);

	BlockPos getLastWaypoint();

	void setNextWaypoint(BlockPos pos);

	BlockPos getNextWaypoint();

	void setWpStayTime(int value);

	int getWpStayTime();

	/**
	 * The paired chest is a separate position from the last and next route links.
	 */
	void setPairedChest(BlockPos pos);

	BlockPos getPairedChest();
}
