// Stand-in for the game API: A* search over the nodes a node evaluator offers.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.CollisionGetter;

public class PathFinder {
    private final Node[] neighbors = new Node[32];
    private final int maxVisitedNodes;
    private final NodeEvaluator nodeEvaluator;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    public Path findPath(CollisionGetter level, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy, float searchDepthMultiplier) {
        nodeEvaluator.prepare(level, mob);
        try {
            Node start = nodeEvaluator.getStart();
            return start == null ? null : findPath(start, targets, maxRange, accuracy, searchDepthMultiplier);
        } finally {
            nodeEvaluator.done();
        }
    }

    private Path findPath(Node start, Set<BlockPos> targets, float maxRange, int accuracy, float searchDepthMultiplier) {
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(n -> n.f));
        start.g = 0.0F;
        start.h = bestH(start, targets);
        start.f = start.h;
        open.add(start);
        Node best = start;
        Node reachedNode = null;
        int visited = 0;
        int limit = (int) (maxVisitedNodes * searchDepthMultiplier);
        while (!open.isEmpty() && visited < limit) {
            Node current = open.poll();
            if (current.closed) continue;
            current.closed = true;
            visited++;
            if (current.h < best.h) best = current;
            boolean reached = false;
            for (BlockPos target : targets) if (current.distanceManhattan(target) <= accuracy) reached = true;
            if (reached) {
                reachedNode = current;
                break;
            }
            if (current.distanceTo(start) >= maxRange) continue;
            int count = nodeEvaluator.getNeighbors(neighbors, current);
            for (int i = 0; i < count; i++) {
                Node next = neighbors[i];
                float g = current.g + current.distanceTo(next) + next.costMalus;
                // Range is checked by straight distance from the start, where the game checks the
                // walked distance.
                if (next.distanceTo(start) < maxRange && (!next.inOpenSet() || g < next.g)) {
                    next.cameFrom = current;
                    next.g = g;
                    next.h = bestH(next, targets);
                    next.f = next.g + next.h * 1.5F;
                    next.walkedDistance = current.walkedDistance + current.distanceTo(next);
                    next.heapIdx = 0;
                    open.add(next);
                }
            }
        }
        Node end = reachedNode != null ? reachedNode : best;
        // When no target is reached, the target is the set's first one and an empty set throws,
        // while the game keeps the path nearest its own target and returns null when there are no
        // targets.
        BlockPos target = targets.iterator().next();
        if (reachedNode != null) {
            for (BlockPos t : targets) if (end.distanceManhattan(t) <= accuracy) target = t;
        }
        List<Node> nodes = new ArrayList<>();
        for (Node n = end; n != null; n = n.cameFrom) nodes.add(n);
        Collections.reverse(nodes);
        return new Path(nodes, target, reachedNode != null);
    }

    private static float bestH(Node node, Set<BlockPos> targets) {
        float best = Float.MAX_VALUE;
        for (BlockPos target : targets) best = Math.min(best, node.distanceTo(target));
        return best;
    }
}
