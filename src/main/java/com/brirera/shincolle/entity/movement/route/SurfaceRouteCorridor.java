/*
 * Inclusive box of block coordinates spanning a start cell and a goal cell, used to test whether a
 * cell lies inside it. The vertical range always extends past both endpoints by the vertical
 * margin. Each horizontal range covers only the span between the endpoints, and it is padded by
 * the horizontal margin only on an axis where the two coordinates are equal.
 */
package com.brirera.shincolle.entity.movement.route;

import net.minecraft.core.BlockPos;

public record SurfaceRouteCorridor(
	int minimumX,
	int maximumX,
	int minimumY,
	int maximumY,
	int minimumZ,
	int maximumZ
) {

	public static SurfaceRouteCorridor around(BlockPos start, BlockPos goal, int horizontalMargin, int verticalMargin)
	{
		if (horizontalMargin < 0 || verticalMargin < 0) {

    		throw new IllegalArgumentException("Route corridor margins must be non-negative");
		}

		// Example: start (0, 64, 0), goal (10, 66, 0) and margins 3 and 2 give x 0..10, y 62..68
		// and z -3..3.
		return new SurfaceRouteCorridor(
			horizontalMinimum(start.getX(), goal.getX(), horizontalMargin),
			horizontalMaximum(start.getX(), goal.getX(), horizontalMargin),
			Math.min(start.getY(), goal.getY()) - verticalMargin,
			Math.max(start.getY(), goal.getY()) + verticalMargin,
			horizontalMinimum(start.getZ(), goal.getZ(), horizontalMargin),
			horizontalMaximum(start.getZ(), goal.getZ(), horizontalMargin)
		);
	}

	// the horizontal margin only widens an axis on which start and goal coincide
	private static int horizontalMinimum(int start, int goal, int lateralMargin)
	{
		return start == goal ? start - lateralMargin : Math.min(start, goal);
	}

	private static int horizontalMaximum(int start, int goal, int lateralMargin)
	{
		return start == goal ? start + lateralMargin : Math.max(start, goal);
	}

	public boolean contains(BlockPos cell)
	{
		return cell.getX() >= minimumX && cell.getX() <= maximumX
			&& cell.getY() >= minimumY && cell.getY() <= maximumY
			&& cell.getZ() >= minimumZ && cell.getZ() <= maximumZ;
	}
}
