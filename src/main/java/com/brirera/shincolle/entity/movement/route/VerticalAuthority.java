/*
 * Which system controls vertical motion while a movement mode is active.
 */
package com.brirera.shincolle.entity.movement.route;

public enum VerticalAuthority {

	BUOYANCY,
	TRANSITION_ACTUATOR,
	STANDARD_PHYSICS
}
