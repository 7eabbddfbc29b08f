/*
 * Graph that the route finder searches, where the remaining-cost estimate serves as the search
 * heuristic.
 */
package com.brirera.shincolle.entity.movement.route;

public interface SurfaceGraph<N> {

	Iterable<SurfaceGraphEdge<N>> neighbors(N node);

	double estimateRemainingCost(N from, N goal);
}
