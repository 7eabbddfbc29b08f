/*
 * One movement segment: the mode to use and the position to reach.
 */
package com.brirera.shincolle.entity.movement.route;

public record TransitionMotionLeg(
	ShipMovementMode mode,
	RoutePosition target
) {
}
