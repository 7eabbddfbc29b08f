/*
 * Movement modes that route legs run in, each tied to the vertical authority that controls height
 * while it is active. The two wait modes share their authority with water cruising and land
 * movement.
 */
package com.brirera.shincolle.entity.movement.route;

public enum ShipMovementMode {

	WATER_CRUISE(VerticalAuthority.BUOYANCY),
	SURFACE_TRANSITION(VerticalAuthority.TRANSITION_ACTUATOR),
	LAND(VerticalAuthority.STANDARD_PHYSICS),
	WATER_WAIT(VerticalAuthority.BUOYANCY),
	LAND_WAIT(VerticalAuthority.STANDARD_PHYSICS);

	private final VerticalAuthority verticalAuthority;

	ShipMovementMode(VerticalAuthority verticalAuthority)
	{
		this.verticalAuthority = verticalAuthority;
	}

	public VerticalAuthority verticalAuthority()
	{
		return verticalAuthority;
	}
}
