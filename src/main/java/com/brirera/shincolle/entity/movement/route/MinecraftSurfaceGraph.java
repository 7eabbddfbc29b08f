/*
 * Exposes the block world as a graph for the route search: each node is a cell paired with its
 * resolved surface, and neighbours are the cells one step away in the four cardinal and four
 * diagonal directions, each at five vertical offsets. Every candidate edge is checked with the
 * collision-aware edge evaluator, dropped if it is outside the search bounds or BLOCKED, and
 * costed by transition. Diagonals are further limited to level moves on one surface kind whose two
 * side cells are both passable. The heuristic is an octile horizontal distance plus the absolute
 * cell height difference.
 */
package com.brirera.shincolle.entity.movement.route;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.CollisionGetter;

public final class MinecraftSurfaceGraph implements SurfaceGraph<SurfaceCellNode> {

    private static final Direction[] HORIZONTAL_DIRECTIONS = {
            Direction.NORTH,
            Direction.SOUTH,
            Direction.WEST,
            Direction.EAST
    };
    /**
     * Each pair is an x then z offset for the four diagonal neighbours.
     */
    private static final int[][] DIAGONAL_OFFSETS = {
            {-1, -1},
            {-1, 1},
            {1, -1},
            {1, 1}
    };

    private final CollisionGetter level;
    private final double draft;
    private final double clearanceProbe;
    private final double entityHeight;
    private final double entityWidth;
    private final double maximumPlaneStep;
    private final double minimumLandingWaterDepth;
    /**
     * Cells failing this predicate are never offered as neighbours; the short constructor accepts
     * every cell.
     */
    private final Predicate<BlockPos> searchBounds;

    public MinecraftSurfaceGraph(CollisionGetter level, double draft, double clearanceProbe,
                                 double entityWidth, double entityHeight,
                                 double maximumPlaneStep,
                                 double minimumLandingWaterDepth) {
        this(level, draft, clearanceProbe, entityWidth, entityHeight,
                maximumPlaneStep, minimumLandingWaterDepth, ignored -> true);
    }

    public MinecraftSurfaceGraph(CollisionGetter level, double draft, double clearanceProbe,
                                 double entityWidth, double entityHeight,
                                 double maximumPlaneStep,
                                 double minimumLandingWaterDepth,
                                 Predicate<BlockPos> searchBounds) {
        this.level = level;
        this.draft = draft;
        this.clearanceProbe = clearanceProbe;
        this.entityWidth = entityWidth;
        this.entityHeight = entityHeight;
        this.maximumPlaneStep = maximumPlaneStep;
        this.minimumLandingWaterDepth = minimumLandingWaterDepth;
        this.searchBounds = searchBounds;
    }

    /**
     * Throws if the cell does not resolve to a surface, so callers must pass a cell already known
     * to resolve.
     */
    public SurfaceCellNode nodeAt(BlockPos cell) {
        return new SurfaceCellNode(cell,
                MinecraftSurfaceResolver.resolve(level, cell, draft, clearanceProbe).orElseThrow());
    }

    @Override
    public Iterable<SurfaceGraphEdge<SurfaceCellNode>> neighbors(SurfaceCellNode node) {
        final List<SurfaceGraphEdge<SurfaceCellNode>> edges = new ArrayList<>();
        for (Direction direction : HORIZONTAL_DIRECTIONS) {
            // Offsets from -2 to +2 let one edge cover steps, drops and water-to-land changes of
            // up to two blocks; the transition policy decides which are allowed.
            for (int deltaY = -2; deltaY <= 2; deltaY++) {
                final BlockPos destinationCell = node.cell().relative(direction).offset(0, deltaY, 0);
                addEdge(edges, node, destinationCell, 1.0, false);
            }
        }

        // Diagonal moves are only offered when both adjoining cardinal cells can be entered.
        for (int[] offset : DIAGONAL_OFFSETS) {
            // Checking both side cells keeps a diagonal from cutting a corner between two
            // obstacles.
            if (cardinalCornersAreClear(node, offset[0], offset[1])) {
                for (int deltaY = -2; deltaY <= 2; deltaY++) {
                    final BlockPos destinationCell = node.cell().offset(offset[0], deltaY, offset[1]);
                    addEdge(edges, node, destinationCell, Math.sqrt(2.0), true);
                }
            }
        }
        return edges;
    }

    private boolean cardinalCornersAreClear(SurfaceCellNode node, int deltaX, int deltaZ) {
        final BlockPos xSide = node.cell().offset(deltaX, 0, 0);
        final BlockPos zSide = node.cell().offset(0, 0, deltaZ);
        // Both side checks run at the same height as the node, so a diagonal needs flat passable
        // cells on each side.
        return traversable(node.cell(), xSide) && traversable(node.cell(), zSide);
    }

    private boolean traversable(BlockPos from, BlockPos to) {
        return MinecraftSurfaceEdgeEvaluator.evaluateWithCollision(level, from, to, draft,
                        clearanceProbe, entityWidth, entityHeight, maximumPlaneStep,
                        minimumLandingWaterDepth)
                .map(evaluation -> evaluation.transition() != SurfaceTransition.BLOCKED)
                .orElse(false);
    }

    private void addEdge(List<SurfaceGraphEdge<SurfaceCellNode>> edges, SurfaceCellNode from,
                         BlockPos destinationCell, double horizontalCost, boolean diagonal) {
        // The bounds test comes before the costly surface and collision evaluation to prune cells
        // outside the corridor cheaply.
        if (!searchBounds.test(destinationCell)) {
            return;
        }
        Optional<SurfaceEdgeEvaluation> edgeEvaluation = MinecraftSurfaceEdgeEvaluator.evaluateWithCollision(level,
                from.cell(), destinationCell, draft, clearanceProbe, entityWidth,
                entityHeight, maximumPlaneStep, minimumLandingWaterDepth);
        // Diagonal edges survive only when they stay on the same surface kind with no height
        // change; other diagonal transitions must be made as two cardinal steps.
        edgeEvaluation.filter(evaluation -> evaluation.transition() != SurfaceTransition.BLOCKED)
                .filter(evaluation -> !diagonal || isLevelSameSurfaceEdge(evaluation))
                .ifPresent(evaluation -> edges.add(new SurfaceGraphEdge<>(
                        new SurfaceCellNode(destinationCell, evaluation.to()),
                        evaluation.transition(),
                        SurfaceRouteCost.edgeCost(horizontalCost, evaluation.entityBaseDelta(),
                                evaluation.transition()))));
    }

    private static boolean isLevelSameSurfaceEdge(SurfaceEdgeEvaluation evaluation) {
        final boolean sameSurface = evaluation.transition() == SurfaceTransition.WATER_TO_WATER
                || evaluation.transition() == SurfaceTransition.LAND_TO_LAND;
        // The 1e-7 tolerance absorbs floating-point noise in the base heights, so two water cells
        // with equal surfaces count as level.
        return sameSurface && Math.abs(evaluation.entityBaseDelta()) < 1.0E-7;
    }

    @Override
    public double estimateRemainingCost(SurfaceCellNode from, SurfaceCellNode goal) {
        final int deltaX = Math.abs(from.cell().getX() - goal.cell().getX());
        final int deltaZ = Math.abs(from.cell().getZ() - goal.cell().getZ());
        // Example: dx 3, dz 1, dy 2 gives 3 + 0.414 + 2 = 5.414, the cost of one diagonal, two
        // straight steps and the climb.
        return Math.max(deltaX, deltaZ) + (Math.sqrt(2.0) - 1.0) * Math.min(deltaX, deltaZ)
                + Math.abs(from.cell().getY() - goal.cell().getY());
    }
}
