/*
 * Result of classifying a move between two surfaces; the finder skips BLOCKED and the motion
 * planner rejects it.
 */
package com.brirera.shincolle.entity.movement.route;

public enum SurfaceTransition {

	WATER_TO_WATER,
	WATER_TO_LAND,
	LAND_TO_WATER,
	LAND_TO_LAND,
	BLOCKED
}
