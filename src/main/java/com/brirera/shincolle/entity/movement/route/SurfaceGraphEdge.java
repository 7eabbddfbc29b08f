/*
 * Outgoing edge; the finder skips it when BLOCKED or when its cost is negative.
 */
package com.brirera.shincolle.entity.movement.route;

public record SurfaceGraphEdge<N>(N destination, SurfaceTransition transition, double cost) {
}
