/*
 * Judges whether a ship can move between two adjacent block cells. Both cells are resolved to
 * movement surfaces, the pair is classified by transition policy, and the collision variant then
 * sweeps the entity's box along the move, downgrading the result to BLOCKED if the sweep hits
 * anything.
 */
package com.brirera.shincolle.entity.movement.route;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.CollisionGetter;

public final class MinecraftSurfaceEdgeEvaluator {

    private MinecraftSurfaceEdgeEvaluator() {
    }

    /**
     * sweptVolumeClear is handed straight to the classifier, letting a caller that has already
     * checked or skipped the sweep state its outcome.
     */
    public static Optional<SurfaceEdgeEvaluation> evaluate(BlockGetter level, BlockPos fromCell,
                                                            BlockPos toCell, double draft,
                                                            double clearanceProbe,
                                                            double entityHeight,
                                                            double maximumPlaneStep,
                                                            double minimumLandingWaterDepth,
                                                            boolean sweptVolumeClear) {
        final Optional<MovementSurface> from = MinecraftSurfaceResolver.resolve(
                level, fromCell, draft, clearanceProbe);
        final Optional<MovementSurface> to = MinecraftSurfaceResolver.resolve(
                level, toCell, draft, clearanceProbe);
        // An unresolvable endpoint, such as a solid block or air with nothing beneath, yields no
        // evaluation at all, which differs from a BLOCKED result.
        if (from.isEmpty() || to.isEmpty()) {
            return Optional.empty();
        }

        final SurfaceTransition transition = SurfaceTransitionPolicy.classify(
                from.get(), to.get(), entityHeight,
                maximumPlaneStep, minimumLandingWaterDepth, sweptVolumeClear);
        return Optional.of(new SurfaceEdgeEvaluation(transition, from.get(), to.get()));
    }

    /**
     * Classifies first with the sweep assumed clear, then runs the real sweep only for edges whose
     * endpoints both resolve, so unresolvable cells skip the costlier collision test.
     */
    public static Optional<SurfaceEdgeEvaluation> evaluateWithCollision(
            CollisionGetter level, BlockPos fromCell, BlockPos toCell, double draft,
            double clearanceProbe, double entityWidth, double entityHeight,
            double maximumPlaneStep, double minimumLandingWaterDepth) {
        final Optional<SurfaceEdgeEvaluation> endpointEvaluation = evaluate(
                level, fromCell, toCell, draft, clearanceProbe, entityHeight,
                maximumPlaneStep, minimumLandingWaterDepth, true);
        if (endpointEvaluation.isEmpty()) {
            return Optional.empty();
        }

        final SurfaceEdgeEvaluation edge = endpointEvaluation.get();
        if (!SurfaceSweepCollision.isClear(
                level, fromCell, edge.from(), toCell, edge.to(), edge.transition(),
                entityWidth, entityHeight)) {
            // The resolved surfaces are kept so callers still see both ends of a move that failed
            // only on the sweep.
            return Optional.of(new SurfaceEdgeEvaluation(
                    SurfaceTransition.BLOCKED, edge.from(), edge.to()));
        }
        return endpointEvaluation;
    }
}
