// Stand-in for the game API: navigation for mobs that walk on the ground.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob, Level level) { super(mob, level); }

    /**
     * The game's ground navigation also overrides createPath(BlockPos) to move an air target down
     * onto the ground below; this stub uses the target as given.
     */
    @Override
    protected PathFinder createPathFinder(int maxVisitedNodes) {
        nodeEvaluator = new WalkNodeEvaluator();
        nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(nodeEvaluator, maxVisitedNodes);
    }

    @Override
    protected boolean canUpdatePath() { return mob.onGround() || mob.isInWater() || mob.isInLava() || mob.isPassenger(); }

    @Override
    protected Vec3 getTempMobPos() { return new Vec3(mob.getX(), getSurfaceY(), mob.getZ()); }

    private int getSurfaceY() {
        if (!mob.isInWater() || !canFloat()) return Mth.floor(mob.getY() + 0.5D);
        int y = mob.getBlockY();
        int steps = 0;
        while (level.getBlockState(net.minecraft.core.BlockPos.containing(mob.getX(), y, mob.getZ())).getFluidState().is(FluidTags.WATER)) {
            y++;
            if (++steps > 16) return mob.getBlockY();
        }
        return y;
    }

    public void setCanOpenDoors(boolean canOpenDoors) { nodeEvaluator.setCanOpenDoors(canOpenDoors); }

    public boolean canOpenDoors() { return nodeEvaluator.canOpenDoors(); }
}
