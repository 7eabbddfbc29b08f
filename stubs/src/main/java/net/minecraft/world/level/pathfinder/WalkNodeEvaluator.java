// Stand-in for the game API: path nodes for walking mobs (step up one block, drop up to three, doors, fences, water).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;

public class WalkNodeEvaluator extends NodeEvaluator {
    /**
     * Only the four straight neighbours are tried; the game's walk evaluator also tries the four
     * diagonals.
     */
    private static final int[][] DIRECTIONS = {{0, 1}, {-1, 0}, {1, 0}, {0, -1}};

    @Override
    public Node getStart() {
        BlockPos pos = mob.blockPosition();
        if (canFloat() && mob.isInWater()) {
            while (currentContext.getBlockState(pos.above()).getFluidState().is(FluidTags.WATER)) pos = pos.above();
        }
        return node(pos.getX(), pos.getY(), pos.getZ());
    }

    private Node node(int x, int y, int z) {
        Node node = getNode(x, y, z);
        node.type = getPathTypeOfMob(currentContext, x, y, z, mob);
        node.costMalus = mob.getPathfindingMalus(node.type);
        return node;
    }

    @Override
    public int getNeighbors(Node[] neighbors, Node origin) {
        int count = 0;
        int step = mob.maxUpStep() >= 1.0F ? (int) mob.maxUpStep() : 1;
        for (int[] d : DIRECTIONS) {
            Node found = findAcceptedNode(origin.x + d[0], origin.y, origin.z + d[1], step);
            if (found != null && !found.closed && found.costMalus >= 0.0F) neighbors[count++] = found;
        }
        return count;
    }

    protected Node findAcceptedNode(int x, int y, int z, int step) {
        for (int up = 0; up <= step; up++) {
            Node node = node(x, y + up, z);
            if (node.costMalus < 0.0F) {
                if (node.type != PathType.BLOCKED && node.type != PathType.FENCE) return null;
                continue;
            }
            if (up > 0 && !isHeadroom(x, y, z, up)) return null;
            if (node.type == PathType.WALKABLE || node.type == PathType.WATER || node.type == PathType.WALKABLE_DOOR
                    || node.type == PathType.DOOR_OPEN) return node;
            if (node.type == PathType.OPEN) {
                // Drops stop at three blocks, where the game uses the mob's getMaxFallDistance().
                for (int down = 1; down <= 3; down++) {
                    Node below = node(x, y + up - down, z);
                    if (below.type == PathType.OPEN) continue;
                    return below.costMalus >= 0.0F && below.type != PathType.BLOCKED ? below : null;
                }
                return null;
            }
            return node;
        }
        return null;
    }

    private boolean isHeadroom(int x, int y, int z, int up) {
        for (int i = 1; i <= up; i++) {
            if (getPathTypeFromState(currentContext.level(), new BlockPos(x, y + entityHeight - 1 + i, z)) == PathType.BLOCKED) return false;
        }
        return true;
    }

    @Override
    public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob) {
        PathType worst = PathType.OPEN;
        int height = Math.max(1, (int) Math.ceil(mob.getBbHeight()));
        // Only the column at x, z is checked, where the game checks every block the mob's width
        // covers.
        for (int i = 0; i < height; i++) {
            PathType type = i == 0 ? getPathType(context, x, y, z) : getPathTypeFromState(context.level(), new BlockPos(x, y + i, z));
            if (type == PathType.DOOR_WOOD_CLOSED && canOpenDoors() && canPassDoors()) type = PathType.WALKABLE_DOOR;
            if (type == PathType.DOOR_OPEN && !canPassDoors()) type = PathType.BLOCKED;
            if (i == 0) worst = type;
            else if (mob.getPathfindingMalus(type) < 0.0F) return type;
        }
        return worst;
    }

    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        return getPathTypeStatic(context.level(), new BlockPos(x, y, z));
    }

    public static PathType getPathTypeStatic(BlockGetter level, BlockPos pos) {
        PathType type = getPathTypeFromState(level, pos);
        if (type == PathType.OPEN && pos.getY() >= level.getMinBuildHeight() + 1) {
            PathType below = getPathTypeFromState(level, pos.below());
            // The block below only decides walkable versus open; the game also carries fire,
            // honey, powder snow and damage types up from below.
            type = below != PathType.WALKABLE && below != PathType.OPEN && below != PathType.WATER && below != PathType.LAVA
                    ? PathType.WALKABLE : PathType.OPEN;
        }
        return type;
    }

    protected static PathType getPathTypeFromState(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return PathType.OPEN;
        if (state.is(BlockTags.DOORS)) {
            if (state.getValue(BlockStateProperties.OPEN)) return PathType.DOOR_OPEN;
            return state.is(BlockTags.WOODEN_DOORS) ? PathType.DOOR_WOOD_CLOSED : PathType.DOOR_IRON_CLOSED;
        }
        if (state.is(BlockTags.FENCES) || state.is(BlockTags.WALLS)
                || state.getBlock() instanceof FenceGateBlock && !state.getValue(FenceGateBlock.OPEN)) return PathType.FENCE;
        FluidState fluid = state.getFluidState();
        if (fluid.is(FluidTags.LAVA)) return PathType.LAVA;
        if (fluid.is(FluidTags.WATER)) return PathType.WATER;
        // Other blocks are only BLOCKED or OPEN here, unlike the game's many path types.
        return state.blocksMotion() ? PathType.BLOCKED : PathType.OPEN;
    }
}
