// Stand-in for the game API: random strolling that keeps out of water.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    protected final float probability;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) { this(mob, speedModifier, 0.001F); }

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier, float probability) {
        super(mob, speedModifier);
        this.probability = probability;
    }

    /**
     * The game uses probability to choose a land-only search instead; here it is ignored and spots
     * holding fluid are simply refused.
     */
    @Override
    protected boolean isStandable(BlockPos pos) {
        return super.isStandable(pos) && mob.level().getFluidState(pos).isEmpty();
    }
}
