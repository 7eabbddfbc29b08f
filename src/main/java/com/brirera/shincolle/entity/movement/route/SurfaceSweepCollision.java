/*
 * Checks whether an entity box of the given width and height can travel between two cell centres
 * without meeting block collision shapes, by sampling the box along straight segments.
 * Water-to-water moves use one straight segment. Land-to-land and water-land changes are split
 * into a vertical segment and a horizontal segment, so the box travels at the higher of the two
 * heights and never cuts diagonally across a ledge. BLOCKED is never clear.
 */
package com.brirera.shincolle.entity.movement.route;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SurfaceSweepCollision {

    private static final double MAX_SAMPLE_DISTANCE = 0.125D;

    private SurfaceSweepCollision()
    {
    }

    public static boolean isClear(
        CollisionGetter level,
        BlockPos fromCell,
        MovementSurface from,
        BlockPos toCell,
        MovementSurface to,
        SurfaceTransition transition,
        double entityWidth,
        double entityHeight
    )
    {
        // Horizontal positions are cell centres, and heights are each surface's entity base
        // height.
        Point start = new Point(fromCell.getX() + 0.5D, from.entityBaseY(), fromCell.getZ() + 0.5D);
        Point end = new Point(toCell.getX() + 0.5D, to.entityBaseY(), toCell.getZ() + 0.5D);

        return switch (transition) {

            case LAND_TO_LAND -> isLandStepClear(
                level,
                start,
                end,
                entityWidth,
                entityHeight
            );
            case WATER_TO_WATER -> isSegmentClear(
                level, start, end, entityWidth, entityHeight
            );
            case WATER_TO_LAND -> {

                // Rise in place at the water cell up to the land height, then move across.
                Point raised = new Point(start.x(), end.y(), start.z());

                yield isSegmentClear(
                    level,
                    start,
                    raised,
                    entityWidth,
                    entityHeight
                ) && isSegmentClear(level, raised, end, entityWidth, entityHeight);
            }
            case LAND_TO_WATER -> {

                // Move across at land height first, then drop into the water cell.
                Point lowered = new Point(end.x(), start.y(), end.z());

                yield isSegmentClear(
                    level,
                    start,
                    lowered,
                    entityWidth,
                    entityHeight
                ) && isSegmentClear(level, lowered, end, entityWidth, entityHeight);
            }
            case BLOCKED -> false;
        };
    }

    private static boolean isLandStepClear(
        CollisionGetter level,
        Point start,
        Point end,
        double width,
        double height
    )
    {
        // Climb before crossing when going up, and cross before descending when going down.
        if (end.y() >= start.y()) {

            Point raisedStart = new Point(start.x(), end.y(), start.z());

            return isSegmentClear(level, start, raisedStart, width, height)
                                  && isSegmentClear(level, raisedStart, end, width, height);
        }

        Point raisedEnd = new Point(end.x(), start.y(), end.z());

        return isSegmentClear(level, start, raisedEnd, width, height)
                              && isSegmentClear(level, raisedEnd, end, width, height);
    }

    private static boolean isSegmentClear(
        CollisionGetter level,
        Point start,
        Point end,
        double width,
        double height
    )
    {
        double dx = end.x() - start.x();
        double dy = end.y() - start.y();
        double dz = end.z() - start.z();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Example: a segment 1.0 block long gives ceil(1.0 / 0.125) = 8 intervals and 9 samples
        // including both ends. A zero-length segment still checks its single point twice.
        int samples = Math.max(1, (int) Math.ceil(distance / MAX_SAMPLE_DISTANCE));

        for (int sample = 0; sample <= samples; ++sample) {

            double progress = (double) sample / samples;
            double x = start.x() + dx * progress;
            double y = start.y() + dy * progress;
            double z = start.z() + dz * progress;
            // The box is centred half its height above y so that its bottom sits at the base
            // height. Shrinking it slightly keeps a box that only touches a block face from
            // counting as a collision.
            AABB bounds = AABB.ofSize(new Vec3(x, y + height * 0.5D, z), width, height, width)
                               .deflate(1.0e-5D);

            // A single collision shape at any sample rejects the whole segment.
            if (level.getBlockCollisions(null, bounds).iterator().hasNext()) {

                return false;
            }
        }

        return true;
    }

    private record Point(double x, double y, double z)
    {
    }
}
