/*
 * Immutable x, y, z point that each motion leg of a route aims for.
 */
package com.brirera.shincolle.entity.movement.route;

public record RoutePosition(double x, double y, double z) {
}
