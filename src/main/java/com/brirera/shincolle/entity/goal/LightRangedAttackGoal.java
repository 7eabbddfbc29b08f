/*
 * canUse gates on ship state, then on a band between the minimum light range and the pursuit
 * range. canContinueToUse repeats every check each tick. tick closes in until the target is within
 * about 87% of the maximum light range, then holds still. It fires when aimed, the gun is ready,
 * the target is in range and in sight, resting the gun and spending 4 morale only after a shot
 * succeeds. When a player rides the ship, movement is left alone but firing still runs.
 */
package com.brirera.shincolle.entity.goal;

import com.brirera.shincolle.entity.PlayableShipEntity;

import java.util.EnumSet;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Enemy;

/**
 * Pursues the ship's current target and fires the light attack at it once it
 * is within light attack range, aimed and in line of sight.
 */
public final class LightRangedAttackGoal extends Goal {
    private static final double ROUTE_REPLAN_DISTANCE_SQUARED = 1.0D;
    private static final int ROUTE_REPLAN_INTERVAL_TICKS = 10;
    private final PlayableShipEntity ship;
    private final double speed;
    /**
     * Throttle shared by route replans and route starts in pursue.
     */
    private int routeRetryTicks;

    public LightRangedAttackGoal(PlayableShipEntity ship, double speed) {
        this.ship = ship;
        this.speed = speed;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = ship.getTarget();
        if (!ship.aiAttackEnabled(1) || ship.isOrderedToWait() || ship.craneState() > 0
                || !ship.commandAllowsCombat()
                || ship.travellingToPost() || target == null || !target.isAlive()
                || (ship.behaviorSettings().sightOnly() && !ship.getSensing().hasLineOfSight(target))
                || !ship.canFireLightAttack()
                || ship.isFriendlyTarget(target)) {
            return false;
        }
        double distance = ship.distanceToSqr(target);
        // Checked in squared units, e.g. minimum 2 and pursuit 16 accept 4 ≤ d² ≤ 256.
        return distance >= square(ship.minimumLightAttackRange())
                && distance <= square(pursuitRange());
    }

    /**
     * Hostile ships only pursue within their light attack range; other ships
     * pursue up to their follow range if that is larger.
     */
    private double pursuitRange() {
        double gunRange = ship.maximumLightAttackRange();
        // For non-hostile ships the follow range can stretch pursuit past gun range, e.g. gun 12
        // and follow 32 give 32.
        if (ship instanceof Enemy) return gunRange;
        return Math.max(gunRange, ship.getAttributeValue(Attributes.FOLLOW_RANGE));
    }

    @Override
    public boolean canContinueToUse() {
        // Any gate failing, such as the target leaving the band, ends the goal on that tick.
        return canUse();
    }

    @Override
    public void start() {
        routeRetryTicks = 0;
    }

    @Override
    public void stop() {
        routeRetryTicks = 0;
        if (ship.hasActiveSurfaceRoute()) ship.stopSurfaceRoute();
        // A ridden ship's horizontal movement is left to the rider.
        if (!ship.riddenByPlayer()) ship.stopHorizontalMovement();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Ticks every game tick, so routeRetryTicks counts real ticks and the fire check runs each
        // tick.
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = ship.getTarget();
        if (target == null) return;
        ship.getLookControl().setLookAt(target, 20.0F, ship.getMaxHeadXRot());
        if (routeRetryTicks > 0) routeRetryTicks--;

        double distance = ship.distanceToSqr(target);
        if (!ship.riddenByPlayer()) {
            // 0.75 of the squared range is about 0.866 of the range: with maximum 20, pursuit runs
            // beyond d² 300, about 17.3 blocks.
            if (distance > square(ship.maximumLightAttackRange()) * 0.75D) {
                pursue(target);
            } else {
                if (ship.hasActiveSurfaceRoute()) ship.stopSurfaceRoute();
                ship.stopHorizontalMovement();
            }
        }
        boolean aimed = ship.aimed(target);
        // The fire check uses the full maximum range, so the ship can still shoot in the gap
        // between holding distance and maximum range.
        if (aimed && ship.lightGunReady()
                && distance <= square(ship.maximumLightAttackRange())
                && ship.getSensing().hasLineOfSight(target)
                && ship.fireLightAttack(target)) {
            // Cooldown and morale apply only when fireLightAttack reports a shot.
            ship.restLightGun(ship.lightAttackCooldownTicks());
            ship.spendMorale(4);
        }
    }

    private static double square(double value) {
        return value * value;
    }

    private void pursue(LivingEntity target) {
        if (ship.hasActiveSurfaceRoute()) {
            // Replans only when the destination lags the target by a block or more and the
            // throttle is clear.
            if (surfaceRouteDestinationIsStale(target) && routeRetryTicks == 0) {
                routeRetryTicks = ROUTE_REPLAN_INTERVAL_TICKS;
                ship.tryStartSurfaceRoute(target, speed, 2);
            }
            // The route is kept while the target is in water or the handoff is refused; otherwise
            // land navigation below takes over.
            if (targetOccupiesWater(target) || !ship.canHandOffSurfaceRouteToLandNavigation()) return;
            ship.stopSurfaceRoute();
        }
        if ((ship.isInWater() || targetOccupiesWater(target)) && routeRetryTicks == 0) {
            // Set before the attempt, so a failed start is not retried for 10 ticks.
            routeRetryTicks = ROUTE_REPLAN_INTERVAL_TICKS;
            if (ship.tryStartSurfaceRoute(target, speed, 2)) return;
        }
        if (ship.isInWater()) {
            ship.getNavigation().stop();
            return;
        }
        // If no path is built, the move control steers straight at the target.
        if (!ship.getNavigation().moveTo(target, speed)) {
            ship.getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), speed);
        }
    }

    private boolean targetOccupiesWater(LivingEntity target) {
        return target.isInWater() || ship.level().getFluidState(target.blockPosition()).is(FluidTags.WATER);
    }

    private boolean surfaceRouteDestinationIsStale(LivingEntity target) {
        return ship.surfaceRouteDestination()
                .map(destination -> {
                    double dx = target.getX() - destination.x;
                    double dz = target.getZ() - destination.z;
                    // No destination yields false, so no replan happens.
                    return dx * dx + dz * dz >= ROUTE_REPLAN_DISTANCE_SQUARED;
                })
                .orElse(false);
    }
}
