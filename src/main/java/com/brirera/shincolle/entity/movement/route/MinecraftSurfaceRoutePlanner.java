/*
 * Plans a surface route between two points. Each endpoint is first snapped to a nearby cell that
 * resolves to a non-submerged surface with enough headroom, then a corridor around the two cells
 * bounds a graph search capped at a fixed number of visited nodes. The two findRoute overloads
 * differ only in whether the snap compares against the cell centres or the exact positions.
 */
package com.brirera.shincolle.entity.movement.route;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.Vec3;

public final class MinecraftSurfaceRoutePlanner {

    /**
     * Passed to the route finder as its cap on visited nodes.
     */
    public static final int MAXIMUM_VISITED_NODES = 1024;

    private MinecraftSurfaceRoutePlanner() {
    }

    public static Optional<BlockPos> findSurfaceCell(CollisionGetter level, BlockPos origin,
                                                     double referenceY, double draft,
                                                     double clearanceProbe, double entityHeight) {
        // Without exact coordinates the cell's horizontal centre serves as the horizontal
        // reference.
        return findSurfaceCell(level, origin, origin.getX() + 0.5, referenceY, origin.getZ() + 0.5,
                draft, clearanceProbe, entityHeight);
    }

    public static Optional<BlockPos> findSurfaceCell(CollisionGetter level, BlockPos origin,
                                                     double referenceX, double referenceY,
                                                     double referenceZ, double draft,
                                                     double clearanceProbe, double entityHeight) {
        // A usable origin is taken at once, even if a neighbour lies closer to the reference
        // point.
        if (isTraversableSurface(level, origin, draft, clearanceProbe, entityHeight)) {
            return Optional.of(origin);
        }

        // Search the surrounding cells for the traversable surface closest to the reference point.
        BlockPos bestCell = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (int offsetX = -1; offsetX <= 1; offsetX++) {
            for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                // Scans a 3 by 3 column around the origin from two below to three above, 54 cells,
                // the origin among them.
                for (int offsetY = -2; offsetY <= 3; offsetY++) {
                    final BlockPos candidate = origin.offset(offsetX, offsetY, offsetZ);
                    final Optional<MovementSurface> resolved = MinecraftSurfaceResolver.resolve(
                            level, candidate, draft, clearanceProbe);
                    if (!isTraversableSurface(resolved, entityHeight)) {
                        continue;
                    }
                    final double dx = candidate.getX() + 0.5 - referenceX;
                    final double dz = candidate.getZ() + 0.5 - referenceZ;
                    // Height is scored by the entity's base on the surface, not the cell's y, so a
                    // floating hull is compared where it would actually sit.
                    final double dy = resolved.get().entityBaseY() - referenceY;
                    final double score = dx * dx + dz * dz + dy * dy;
                    // Strict less-than keeps the first of equally scored cells, which is the one
                    // with the lowest x, then z, then y offset.
                    if (score < bestScore) {
                        bestScore = score;
                        bestCell = candidate;
                    }
                }
            }
        }
        // Empty when none of the 54 cells is usable, which makes findRoute give up.
        return Optional.ofNullable(bestCell);
    }

    private static boolean isTraversableSurface(CollisionGetter level, BlockPos cell,
                                                double draft, double clearanceProbe,
                                                double entityHeight) {
        return isTraversableSurface(
                MinecraftSurfaceResolver.resolve(level, cell, draft, clearanceProbe), entityHeight);
    }

    /**
     * Submerged water is never a valid endpoint, and headroom must be at least the entity's
     * height.
     */
    private static boolean isTraversableSurface(Optional<MovementSurface> resolved, double entityHeight) {
        return resolved.isPresent()
                && resolved.get().kind() != SurfaceKind.SUBMERGED_WATER
                && resolved.get().clearance() >= entityHeight;
    }

    /**
     * startY and goalY are the reference heights for snapping, so they should be the entities'
     * base heights rather than cell ys.
     */
    public static Optional<SurfaceRoute<SurfaceCellNode>> findRoute(
            CollisionGetter level, BlockPos startOrigin, double startY,
            BlockPos goalOrigin, double goalY, double draft,
            double clearanceProbe, double entityWidth, double entityHeight,
            double maximumPlaneStep,
            double minimumLandingWaterDepth, int horizontalMargin, int verticalMargin) {
        final Optional<BlockPos> startCell = findSurfaceCell(
                level, startOrigin, startY, draft, clearanceProbe, entityHeight);
        final Optional<BlockPos> goalCell = findSurfaceCell(
                level, goalOrigin, goalY, draft, clearanceProbe, entityHeight);
        if (startCell.isEmpty() || goalCell.isEmpty()) {
            return Optional.empty();
        }

        // The corridor built from the snapped cells and margins becomes the graph's search bounds,
        // keeping the search local.
        final SurfaceRouteCorridor corridor = SurfaceRouteCorridor.around(
                startCell.get(), goalCell.get(), horizontalMargin, verticalMargin);
        final MinecraftSurfaceGraph graph = new MinecraftSurfaceGraph(level, draft, clearanceProbe,
                entityWidth, entityHeight, maximumPlaneStep, minimumLandingWaterDepth,
                corridor::contains);
        // Both cells passed findSurfaceCell, so resolving them again here does not throw unless
        // the world changed in between.
        final SurfaceCellNode start = graph.nodeAt(startCell.get());
        final SurfaceCellNode goal = graph.nodeAt(goalCell.get());
        return SurfaceRouteFinder.find(graph, start, goal, MAXIMUM_VISITED_NODES);
    }

    public static Optional<SurfaceRoute<SurfaceCellNode>> findRoute(
            CollisionGetter level, Vec3 startPosition, Vec3 goalPosition,
            double draft, double clearanceProbe, double entityWidth,
            double entityHeight, double maximumPlaneStep,
            double minimumLandingWaterDepth, int horizontalMargin, int verticalMargin) {
        final BlockPos startOrigin = BlockPos.containing(startPosition);
        final BlockPos goalOrigin = BlockPos.containing(goalPosition);
        // Here the exact positions drive the snap, so a point near a cell edge picks the neighbour
        // it is actually closest to.
        final Optional<BlockPos> startCell = findSurfaceCell(level, startOrigin,
                startPosition.x, startPosition.y, startPosition.z, draft, clearanceProbe,
                entityHeight);
        final Optional<BlockPos> goalCell = findSurfaceCell(level, goalOrigin,
                goalPosition.x, goalPosition.y, goalPosition.z, draft, clearanceProbe,
                entityHeight);
        if (startCell.isEmpty() || goalCell.isEmpty()) {
            return Optional.empty();
        }

        final SurfaceRouteCorridor corridor = SurfaceRouteCorridor.around(
                startCell.get(), goalCell.get(), horizontalMargin, verticalMargin);
        final MinecraftSurfaceGraph graph = new MinecraftSurfaceGraph(level, draft, clearanceProbe,
                entityWidth, entityHeight, maximumPlaneStep, minimumLandingWaterDepth,
                corridor::contains);
        return SurfaceRouteFinder.find(graph, graph.nodeAt(startCell.get()), graph.nodeAt(goalCell.get()),
                MAXIMUM_VISITED_NODES);
    }
}
