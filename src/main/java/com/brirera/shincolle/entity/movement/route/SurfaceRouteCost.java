/*
 * Prices a route edge as the horizontal distance, plus the absolute change in entity base height,
 * plus a fixed penalty when switching between water and land.
 */
package com.brirera.shincolle.entity.movement.route;

public final class SurfaceRouteCost {

	public static final double SURFACE_CHANGE_PENALTY = 2.0D;

	private SurfaceRouteCost()
	{
	}

	public static double edgeCost(
		double horizontalDistance,
		double entityBaseDelta,
		SurfaceTransition transition
	)
	{
		double surfaceChange = switch (transition) {

        	case WATER_TO_LAND, LAND_TO_WATER -> SURFACE_CHANGE_PENALTY;
        	case WATER_TO_WATER, LAND_TO_LAND, BLOCKED -> 0.0D;
        };
        // Example: a horizontal distance of 1.0, a base delta of -0.5 and WATER_TO_LAND cost 1.0 +
        // 0.5 + 2.0 = 3.5.
        return horizontalDistance + Math.abs(entityBaseDelta) + surfaceChange;
    }
}
