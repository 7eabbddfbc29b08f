/*
 * An abyssal heavy cruiser with a 30% night critical chance and a push behaviour. It picks a
 * pushable living target, or is handed one, walks to it and shoves it forward and up. pushTarget
 * and pushTicks are the shared state: aiStep advances them, and cancelPush clears both.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class HeavyCruiserNeEntity extends AbyssalHeavyCruiserEntity {
    private LivingEntity pushTarget;
    private int pushTicks;

    public HeavyCruiserNeEntity(EntityType<? extends HeavyCruiserNeEntity> type, Level level) {
        super(type, level, ShipDefinitions.HEAVY_CRUISER_NE);
    }

    @Override
    protected double nightCriticalChance() { return 0.30D; }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide()) return;

        // Only when idle, every 256 ticks a 1-in-5 roll picks a random pushable entity within 12
        // blocks horizontally and 6 vertically.
        if (pushTarget == null && tickCount % 256 == 0 && getRandom().nextInt(5) == 0) findPushTarget();
        if (pushTarget == null) return;

        pushTicks++;
        // Gives up if the target died, is no longer pushable, or more than 200 ticks have passed
        // since it was chosen.
        if (!pushTarget.isAlive() || !pushTarget.isPushable() || pushTicks > 200) {
            cancelPush();
            return;
        }

        if (distanceTo(pushTarget) <= 2.5D) {
            // Converts yaw from degrees to radians. (-sin, cos) is the facing direction, so the
            // target is pushed 0.5 forward and 0.5 up.
            double rad = getYRot() * Math.PI / 180.0D;
            pushTarget.push(-Math.sin(rad) * 0.5D, 0.5D, Math.cos(rad) * 0.5D);
            swing(InteractionHand.MAIN_HAND);
            cancelPush();
        } else if (tickCount % 32 == 0) getNavigation().moveTo(pushTarget, 1.0D);
    }

    private void findPushTarget() {
        List<LivingEntity> candidates = level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(12.0D, 6.0D, 12.0D),
                e -> e != this && e.isAlive() && e.isPushable());
        if (!candidates.isEmpty()) {
            pushTarget = candidates.get(getRandom().nextInt(candidates.size()));
            pushTicks = 0;
        }
    }

    public boolean tryStartPushTarget(LivingEntity target) {
        // Accepts only a live, pushable entity other than itself within 12 blocks (144 is 12
        // squared). Replaces any current target and restarts the 200-tick limit.
        if (target == null || target == this || !target.isAlive() || !target.isPushable() || distanceToSqr(target) > 144.0D) return false;
        pushTarget = target;
        pushTicks = 0;
        return true;
    }

    private void cancelPush() { pushTarget = null; pushTicks = 0; }

    public boolean isSeekingPushTarget() { return pushTarget != null; }
}
