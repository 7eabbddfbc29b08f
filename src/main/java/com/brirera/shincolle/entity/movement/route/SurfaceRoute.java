/*
 * Immutable path in which transition i leads from node i to node i+1.
 */
package com.brirera.shincolle.entity.movement.route;

import java.util.List;

public record SurfaceRoute<N>(List<N> nodes, List<SurfaceTransition> transitions) {

	public SurfaceRoute
	{
		nodes = List.copyOf(nodes);
		transitions = List.copyOf(transitions);

		// A single node with no transitions is valid, as when start equals goal.
		if (nodes.isEmpty() || transitions.size() != nodes.size() - 1) {

    		throw new IllegalArgumentException("A route needs one fewer transition than nodes");
		}
	}
}
