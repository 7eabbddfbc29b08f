// Stand-in for the game API: a mob outside its home area walks back toward its centre.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;

public class MoveTowardsRestrictionGoal extends Goal {
    private final PathfinderMob mob;
    private final double speedModifier;

    public MoveTowardsRestrictionGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() { return !mob.isWithinRestriction(); }

    @Override
    public boolean canContinueToUse() { return !mob.getNavigation().isDone(); }

    @Override
    public void start() {
        // The game instead picks a random spot up to 16 blocks toward the centre.
        BlockPos center = mob.getRestrictCenter();
        mob.getNavigation().moveTo(center.getX() + 0.5D, center.getY(), center.getZ() + 0.5D, speedModifier);
    }
}
