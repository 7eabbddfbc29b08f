// Stand-in for the game API: what a node evaluator reads while finding a path (the level and the mob's position).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.block.state.BlockState;

public class PathfindingContext {
    private final CollisionGetter level;

    public PathfindingContext(CollisionGetter level, Mob mob) {
        this.level = level;
    }

    public CollisionGetter level() { return level; }

    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
}
