/*
 * Immutable description of where an entity would rest in a cell: surface kind, surface plane
 * height, the entity's base height, headroom above the plane, and water depth below.
 */
package com.brirera.shincolle.entity.movement.route;

public record MovementSurface(SurfaceKind kind, double planeY, double entityBaseY,
                              double clearance, double waterDepth) {

    /**
     * Floating hull sits the draft below the surface; for example surface 64.9 with draft 0.4
     * gives base 64.5.
     */
    public static MovementSurface water(double surfaceY, double draft, double clearance,
                                        double waterDepth) {
        return new MovementSurface(SurfaceKind.WATER_SURFACE, surfaceY, surfaceY - draft,
                clearance, waterDepth);
    }

    /**
     * On land the entity stands on the plane and water depth is 0.
     */
    public static MovementSurface land(double planeY, double clearance) {
        return new MovementSurface(SurfaceKind.LAND, planeY, planeY, clearance, 0.0);
    }

    /**
     * The base is given directly because a submerged entity's position is not tied to the surface
     * plane.
     */
    public static MovementSurface submergedWater(double planeY, double entityBaseY,
                                                 double clearance, double waterDepth) {
        return new MovementSurface(SurfaceKind.SUBMERGED_WATER, planeY, entityBaseY,
                clearance, waterDepth);
    }
}
