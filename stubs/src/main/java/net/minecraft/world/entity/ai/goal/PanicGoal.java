// Stand-in for the game API: a hurt or burning mob runs to a random spot nearby.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;

public class PanicGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    protected double posX, posY, posZ;
    protected boolean isRunning;

    public PanicGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Unlike the game, freezing does not cause panic here, and a burning mob is not first sent
        // toward nearby water; it only picks a random spot.
        if (mob.getLastHurtByMob() == null && !mob.isOnFire()) return false;
        for (int i = 0; i < 10; i++) {
            BlockPos pos = mob.blockPosition().offset(mob.getRandom().nextInt(11) - 5, mob.getRandom().nextInt(9) - 4, mob.getRandom().nextInt(11) - 5);
            if (mob.level().getBlockState(pos.below()).blocksMotion() && !mob.level().getBlockState(pos).blocksMotion()) {
                posX = pos.getX() + 0.5D;
                posY = pos.getY();
                posZ = pos.getZ() + 0.5D;
                return true;
            }
        }
        return false;
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(posX, posY, posZ, speedModifier);
        isRunning = true;
    }

    @Override
    public void stop() { isRunning = false; }

    @Override
    public boolean canContinueToUse() { return !mob.getNavigation().isDone(); }
}
