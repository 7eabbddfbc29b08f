/*
 * Bundles a transition with its two surfaces and gives the signed height changes between them,
 * positive when the destination is higher.
 */
package com.brirera.shincolle.entity.movement.route;

public record SurfaceEdgeEvaluation(
	SurfaceTransition transition,
	MovementSurface from,
	MovementSurface to
) {
	public double planeDelta()
	{
		return to.planeY() - from.planeY();
	}

	public double entityBaseDelta()
	{
		return to.entityBaseY() - from.entityBaseY();
	}
}
