/*
 * Classifies a move between two surfaces by their kinds. The result is BLOCKED when the swept
 * volume is obstructed, when either side is submerged or lacks headroom for the entity, or when
 * the plane height changes by more than the allowed step.
 */
package com.brirera.shincolle.entity.movement.route;

public final class SurfaceTransitionPolicy {

	private SurfaceTransitionPolicy()
	{
	}

	public static SurfaceTransition classify(
		MovementSurface from,
		MovementSurface to,
		double entityHeight,
		double maximumPlaneStep,
		double minimumLandingWaterDepth,
		boolean sweptVolumeClear
	)
	{
		if (!sweptVolumeClear || from.kind() == SurfaceKind.SUBMERGED_WATER
			|| to.kind() == SurfaceKind.SUBMERGED_WATER
			|| from.clearance() < entityHeight || to.clearance() < entityHeight) {

			return SurfaceTransition.BLOCKED;
		}

		// Example: planes at 63.0 and 64.5 with a maximum step of 1.0 differ by 1.5, so the move
		// is blocked.
		if (Math.abs(to.planeY() - from.planeY()) > maximumPlaneStep) {

    		return SurfaceTransition.BLOCKED;
    	}

		if (from.kind() == SurfaceKind.WATER_SURFACE && to.kind() == SurfaceKind.WATER_SURFACE) {

    		return SurfaceTransition.WATER_TO_WATER;
    	}

		if (from.kind() == SurfaceKind.WATER_SURFACE && to.kind() == SurfaceKind.LAND) {

    		return SurfaceTransition.WATER_TO_LAND;
    	}

		if (from.kind() == SurfaceKind.LAND && to.kind() == SurfaceKind.WATER_SURFACE) {

    		// Entering water from land also needs enough depth at the landing cell; leaving water
    		// has no depth check.
    		return to.waterDepth() >= minimumLandingWaterDepth
    			? SurfaceTransition.LAND_TO_WATER : SurfaceTransition.BLOCKED;
    	}

		if (from.kind() == SurfaceKind.LAND && to.kind() == SurfaceKind.LAND) {

    		return SurfaceTransition.LAND_TO_LAND;
    	}

		return SurfaceTransition.BLOCKED;
	}
}
