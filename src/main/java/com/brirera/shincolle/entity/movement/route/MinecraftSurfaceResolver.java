/*
 * Turns one block cell into a movement surface for route planning. A water cell becomes either a
 * floating surface or, when water also fills the cell above, a submerged one; a dry cell becomes
 * land if it has no collision and the block below has some. Clearance above the surface and total
 * water depth below are measured by stepping through block collision shapes and fluid states.
 */
package com.brirera.shincolle.entity.movement.route;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class MinecraftSurfaceResolver {

    private MinecraftSurfaceResolver() {
    }

    public static Optional<MovementSurface> resolve(BlockGetter level, BlockPos occupancyCell,
                                                    double draft, double clearanceProbe) {
        final FluidState fluid = level.getFluidState(occupancyCell);
        // Water is checked before collision so waterlogged blocks are treated as water, whatever
        // their shape.
        if (fluid.is(FluidTags.WATER)) {
            final double localSurfaceHeight = fluid.getHeight(level, occupancyCell);
            // Water above means the surface here is not the top, so the entity base is the cell
            // bottom rather than the surface minus draft.
            if (level.getFluidState(occupancyCell.above()).is(FluidTags.WATER)) {
                return Optional.of(MovementSurface.submergedWater(
                        occupancyCell.getY() + localSurfaceHeight,
                        occupancyCell.getY(),
                        clearanceAbove(level, occupancyCell.getX(), occupancyCell.getZ(),
                                occupancyCell.getY() + localSurfaceHeight, clearanceProbe),
                        waterDepth(level, occupancyCell)));
            }
            // Top water cell: the surface is the cell's base plus its fluid height, and the hull
            // sits the draft below it.
            final double surfaceY = occupancyCell.getY() + localSurfaceHeight;
            return Optional.of(MovementSurface.water(
                    surfaceY,
                    draft,
                    clearanceAbove(level, occupancyCell.getX(), occupancyCell.getZ(),
                            surfaceY, clearanceProbe),
                    waterDepth(level, occupancyCell)));
        }

        // Any collision in the occupancy cell means the entity cannot stand in it, so the cell has
        // no surface.
        final VoxelShape occupied = level.getBlockState(occupancyCell)
                .getCollisionShape(level, occupancyCell);
        if (!occupied.isEmpty()) {
            return Optional.empty();
        }

        final BlockPos supportPos = occupancyCell.below();
        final VoxelShape support = level.getBlockState(supportPos)
                .getCollisionShape(level, supportPos);
        // Air over air has no floor to walk on and is rejected.
        if (support.isEmpty()) {
            return Optional.empty();
        }
        // The plane is the top of the support's shape, so a half-height block below cell y gives
        // planeY of y-1 plus 0.5.
        final double planeY = supportPos.getY() + support.max(Direction.Axis.Y);
        return Optional.of(MovementSurface.land(
                planeY,
                clearanceAbove(level, occupancyCell.getX(), occupancyCell.getZ(),
                        planeY, clearanceProbe)));
    }

    private static double waterDepth(BlockGetter level, BlockPos surfaceCell) {
        double depth = 0.0;
        final BlockPos.MutableBlockPos cursor = surfaceCell.mutable();
        // Adds each water cell's fluid height going down, stopping at the first non-water cell or
        // the world's lowest build height.
        while (cursor.getY() >= level.getMinBuildHeight()
                && level.getFluidState(cursor).is(FluidTags.WATER)) {
            depth += level.getFluidState(cursor).getHeight(level, cursor);
            cursor.move(0, -1, 0);
        }
        return depth;
    }

    private static double clearanceAbove(BlockGetter level, int x, int z, double planeY,
                                         double clearanceProbe) {
        // Scans every whole block from the one holding the plane up to the one holding plane plus
        // probe, so partial blocks at both ends are included.
        final int firstY = (int) Math.floor(planeY);
        final int lastY = (int) Math.ceil(planeY + clearanceProbe);
        double clearance = clearanceProbe;
        for (int y = firstY; y <= lastY; y++) {
            final BlockPos pos = new BlockPos(x, y, z);
            final VoxelShape collision = level.getBlockState(pos).getCollisionShape(level, pos);
            if (collision.isEmpty()) {
                continue;
            }
            final double collisionBottom = y + collision.min(Direction.Axis.Y);
            // Only shapes starting at or above the plane can limit headroom; lower ones, such as
            // the support itself, are skipped. Example: plane 64.0, probe 2.0, a full block at 65
            // gives clearance 1.0.
            if (collisionBottom >= planeY - 1.0E-7) {
                clearance = Math.min(clearance, collisionBottom - planeY);
            }
        }
        // Without a blocking shape the result is the full probe, so clearance never exceeds the
        // probe height.
        return Math.max(0.0, clearance);
    }
}
