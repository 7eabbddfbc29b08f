/*
 * Turns one classified route edge into the legs an entity follows, each aimed at a cell centre.
 * Same-surface moves become a single leg, water-land changes become two surface-transition legs,
 * and BLOCKED has no plan.
 */
package com.brirera.shincolle.entity.movement.route;

import java.util.List;

public final class SurfaceTransitionMotion {

	/**
	 * Extra height added to the raised targets so the box stays just above the ledge it crosses.
	 */
	public static final double COLLISION_CLEARANCE = 0.08D;

	private SurfaceTransitionMotion()
	{
	}

	public static List<TransitionMotionLeg> plan(
		SurfaceCellNode from,
		SurfaceCellNode to,
		SurfaceTransition transition
	)
	{
		RoutePosition start = position(from);
		RoutePosition end = position(to);

		return switch (transition) {

			case WATER_TO_WATER -> List.of(
				new TransitionMotionLeg(ShipMovementMode.WATER_CRUISE, end)
			);
			// Rise above the land height while still over the water cell, then cross; the landing
			// target keeps the clearance too.
			case WATER_TO_LAND -> List.of(
				new TransitionMotionLeg(
					ShipMovementMode.SURFACE_TRANSITION,
					new RoutePosition(start.x(), end.y() + COLLISION_CLEARANCE, start.z())
				),
				new TransitionMotionLeg(
					ShipMovementMode.SURFACE_TRANSITION,
					new RoutePosition(end.x(), end.y() + COLLISION_CLEARANCE, end.z())
				)
			);
			// Cross at land height plus clearance, then descend to the water surface itself.
			case LAND_TO_WATER -> List.of(
				new TransitionMotionLeg(
					ShipMovementMode.SURFACE_TRANSITION,
					new RoutePosition(end.x(), start.y() + COLLISION_CLEARANCE, end.z())
				),
				new TransitionMotionLeg(ShipMovementMode.SURFACE_TRANSITION, end)
			);
			case LAND_TO_LAND -> List.of(new TransitionMotionLeg(ShipMovementMode.LAND, end));
			case BLOCKED -> throw new IllegalArgumentException("Blocked edge has no motion plan");
        };
    }

	private static RoutePosition position(SurfaceCellNode node)
	{
		return new RoutePosition(
			node.cell().getX() + 0.5D,
			node.surface().entityBaseY(),
			node.cell().getZ() + 0.5D
		);
	}
}
