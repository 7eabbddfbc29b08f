/*
 * Expands a cell route into a flat list of motion legs, one or two per transition, then steps
 * through them as the caller reports the entity's position. The caller reads currentLeg for the
 * mode and target and calls advanceIfReached as the entity moves. The index only moves forward,
 * and the execution is complete once it passes the last leg. The horizontal-only check lets a
 * caller detect arrival over the target before the height matches.
 */
package com.brirera.shincolle.entity.movement.route;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class SurfaceRouteExecution {

	private final List<TransitionMotionLeg> legs;
	/**
	 * Equals legs.size() when finished and never goes past it, because advancing needs a current
	 * leg.
	 */
	private int currentLegIndex;

	public SurfaceRouteExecution(SurfaceRoute<SurfaceCellNode> route)
	{
		legs = expand(route);
	}

	public Optional<TransitionMotionLeg> currentLeg()
	{
		return currentLegIndex < legs.size()
			? Optional.of(legs.get(currentLegIndex))
			: Optional.empty();
	}

	public int currentLegIndex()
	{
		return currentLegIndex;
	}

	public boolean currentLegHorizontalReached(RoutePosition current, double horizontalTolerance)
	{
		return currentLeg()
			.map(leg -> {

				double dx = leg.target().x() - current.x();
        		double dz = leg.target().z() - current.z();
        		return dx * dx + dz * dz <= horizontalTolerance * horizontalTolerance;
        	})
        	.orElse(false);
    }

	public boolean advanceIfReached(
		RoutePosition current,
		double horizontalTolerance,
		double verticalTolerance
	)
	{
		Optional<TransitionMotionLeg> leg = currentLeg();

    	if (leg.isEmpty()) {

    		return false;
    	}

        RoutePosition target = leg.get().target();
        double dx = target.x() - current.x();
        double dz = target.z() - current.z();

        // Both tolerances must hold; squared distances avoid a square root. Example: a tolerance
        // of 0.5 accepts dx 0.3 and dz 0.4, since 0.09 + 0.16 = 0.25 <= 0.25.
        if (dx * dx + dz * dz > horizontalTolerance * horizontalTolerance
        	|| Math.abs(target.y() - current.y()) > verticalTolerance) {

            return false;
        }

        currentLegIndex++;

        return true;
    }

	public boolean isComplete()
	{
		return currentLegIndex >= legs.size();
	}

	private static List<TransitionMotionLeg> expand(SurfaceRoute<SurfaceCellNode> route)
	{
		List<TransitionMotionLeg> result = new ArrayList<>();

		// A one-node route has no transitions and so yields no legs, which means the execution
		// starts complete.
		for (int edgeIndex = 0; edgeIndex < route.transitions().size(); ++edgeIndex) {

			result.addAll(SurfaceTransitionMotion.plan(
				route.nodes().get(edgeIndex),
				route.nodes().get(edgeIndex + 1),
				route.transitions().get(edgeIndex)
			));
		}

		return List.copyOf(result);
	}
}
