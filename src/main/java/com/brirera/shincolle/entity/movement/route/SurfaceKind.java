/*
 * Surface categories a cell can have; the transition policy always blocks submerged water.
 */
package com.brirera.shincolle.entity.movement.route;

public enum SurfaceKind {

	WATER_SURFACE,
	LAND,
	SUBMERGED_WATER
}
