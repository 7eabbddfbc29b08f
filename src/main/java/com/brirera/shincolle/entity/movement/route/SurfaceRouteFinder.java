/*
 * A* search over any SurfaceGraph that returns the nodes and transitions from start to goal, or
 * empty if the goal is not reached. The frontier can hold stale duplicate entries for a node; the
 * expanded set discards them on removal, so each node is expanded at most once. The route is
 * rebuilt by following the predecessor links back from the goal.
 */
package com.brirera.shincolle.entity.movement.route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;

public final class SurfaceRouteFinder {

	private SurfaceRouteFinder()
	{
	}

	public static <N> Optional<SurfaceRoute<N>> find(
		SurfaceGraph<N> graph,
		N start,
		N goal,
		int maximumVisitedNodes
	)
	{
		// equal estimates are ordered by insertion sequence to keep results deterministic
		PriorityQueue<Frontier<N>> frontier = new PriorityQueue<>(
			Comparator.comparingDouble(Frontier<N>::estimatedTotalCost)
				.thenComparingDouble(Frontier<N>::estimatedRemainingCost)
				.thenComparingLong(Frontier<N>::sequence)
		);
		Map<N, Double> costFromStart = new HashMap<>();
		Map<N, Previous<N>> previous = new HashMap<>();
		Set<N> expanded = new HashSet<>();
		costFromStart.put(start, 0.0D);
		long nextSequence = 0L;
		double startRemaining = graph.estimateRemainingCost(start, goal);
		frontier.add(new Frontier<>(start, startRemaining, startRemaining, nextSequence++));
		int visited = 0;

		// The search gives up when the frontier runs out or the budget is spent; a budget of zero
		// or less never returns a route, even when start equals goal.
		while (!frontier.isEmpty() && visited < maximumVisitedNodes) {

			N current = frontier.remove().node();

			if (!expanded.add(current)) {

				continue;
			}

			// The goal is tested when it is removed from the queue, not when it is added, so a
			// cheaper path found meanwhile can still replace the first one.
			if (current.equals(goal)) {

				return Optional.of(reconstruct(start, goal, previous));
			}

			// Only nodes whose neighbours get examined count against the budget; the goal and
			// skipped duplicates do not.
			++visited;
			double currentCost = costFromStart.get(current);

			for (SurfaceGraphEdge<N> edge : graph.neighbors(current)) {

				if (edge.transition() == SurfaceTransition.BLOCKED || edge.cost() < 0.0D) {

					continue;
				}
				double candidateCost = currentCost + edge.cost();

				// An equal-cost path keeps the existing predecessor, so the first path found wins
				// ties.
				if (candidateCost
                    >= costFromStart.getOrDefault(edge.destination(), Double.POSITIVE_INFINITY)) {

					continue;
				}

				costFromStart.put(edge.destination(), candidateCost);
				previous.put(edge.destination(), new Previous<>(current, edge.transition()));
				double remaining = graph.estimateRemainingCost(edge.destination(), goal);
				frontier.add(
                    new Frontier<>(
                        edge.destination(), candidateCost + remaining, remaining, nextSequence++
                    )
                );
			}
		}

		return Optional.empty();
	}

	private static <N> SurfaceRoute<N> reconstruct(
		N start,
		N goal,
		Map<N, Previous<N>> previous
	)
	{
		List<N> reversedNodes = new ArrayList<>();
		List<SurfaceTransition> reversedTransitions = new ArrayList<>();
		N cursor = goal;
		reversedNodes.add(cursor);

		while (!cursor.equals(start)) {

			Previous<N> step = previous.get(cursor);

			if (step == null) {

    			throw new IllegalStateException("Route predecessor chain is incomplete");
    		}

			reversedTransitions.add(step.transition());
			cursor = step.node();
			reversedNodes.add(cursor);
		}

		Collections.reverse(reversedNodes);
		Collections.reverse(reversedTransitions);

		return new SurfaceRoute<>(reversedNodes, reversedTransitions);
	}

	/**
	 * Queue entry in which estimatedTotalCost is the cost so far plus the remaining estimate; an
	 * entry goes stale once a cheaper path to its node is recorded.
	 */
	private record Frontier<N>(
		N node,
		double estimatedTotalCost,
		double estimatedRemainingCost,
		long sequence
	)
	{
	}

	/**
	 * Back-link holding the node this one was reached from and the transition used.
	 */
	private record Previous<N>(
    	N node,
    	SurfaceTransition transition
    )
    {
	}
}
