/*
 * Route graph node that pairs a block cell with the movement surface found at it.
 */
package com.brirera.shincolle.entity.movement.route;

import net.minecraft.core.BlockPos;

public record SurfaceCellNode(BlockPos cell, MovementSurface surface) {
}
