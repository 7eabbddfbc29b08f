/*
 * Drives a ship into melee reach of its current target for as long as that target passes the
 * hostile-ship check. When in reach and in line of sight, it swings and hits at most once per 20
 * ticks. Otherwise it closes in by a surface route while either side is in water, and by ordinary
 * navigation once on land. canUse caches the ship's target, and canContinueToUse ends the goal
 * when the ship's target changes. stop clears the cache, both timers and any movement.
 */
package com.brirera.shincolle.entity.goal;

import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.entity.combat.ShipTargetPolicy;

import java.util.EnumSet;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

public final class HostileShipMeleeAttackGoal extends Goal {
    /**
     * Squared horizontal distance, so a route destination counts as stale once the target is 1
     * block or more from it.
     */
    private static final double ROUTE_REPLAN_DISTANCE_SQUARED = 1.0D;
    private static final int ROUTE_REPLAN_INTERVAL_TICKS = 10;
    private static final int ATTACK_INTERVAL_TICKS = 20;
    private final ShipEntity ship;
    private final double speed;
    private LivingEntity target;
    /**
     * One throttle shared by replans and fresh route starts, so neither runs more often than once
     * per 10 ticks.
     */
    private int routeRetryTicks;
    /**
     * Zero means the next in-reach, in-sight tick may attack.
     */
    private int attackCooldownTicks;

    public HostileShipMeleeAttackGoal(ShipEntity ship, double speed) {
        this.ship = ship;
        this.speed = speed;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity currentTarget = ship.getTarget();
        if (currentTarget == null || !ShipTargetPolicy.isHostileShipTarget(currentTarget)) {
            return false;
        }
        target = currentTarget;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // Identity comparison, so a target swap ends the goal and canUse must cache the new one.
        return target != null && target == ship.getTarget() && ShipTargetPolicy.isHostileShipTarget(target);
    }

    @Override
    public void stop() {
        target = null;
        routeRetryTicks = 0;
        attackCooldownTicks = 0;
        if (ship.hasActiveSurfaceRoute()) ship.stopSurfaceRoute();
        ship.stopHorizontalMovement();
    }

    @Override
    public void tick() {
        ship.getLookControl().setLookAt(target, 10.0F, ship.getMaxHeadXRot());
        if (routeRetryTicks > 0) routeRetryTicks--;
        if (attackCooldownTicks > 0) attackCooldownTicks--;
        // Reach grows with both widths, e.g. ship 0.6 and target 0.6 give 0.6*2+0.6 = 1.8 blocks,
        // compared squared as 3.24.
        double attackReach = ship.getBbWidth() * 2.0D + target.getBbWidth();
        if (ship.distanceToSqr(target) <= attackReach * attackReach) {
            // The cooldown is set only when a hit is attempted, so ticks without line of sight
            // don't spend it.
            if (attackCooldownTicks == 0 && ship.getSensing().hasLineOfSight(target)) {
                attackCooldownTicks = ATTACK_INTERVAL_TICKS;
                ship.swing(InteractionHand.MAIN_HAND);
                ship.doHurtTarget(target);
            }
            // Stops even when no attack happened, so the ship holds position inside reach instead
            // of pushing into the target.
            ship.stopHorizontalMovement();
            return;
        }

        if (ship.hasActiveSurfaceRoute()) {
            if (surfaceRouteDestinationIsStale() && routeRetryTicks == 0) {
                routeRetryTicks = ROUTE_REPLAN_INTERVAL_TICKS;
                ship.tryStartSurfaceRoute(target, speed, 2);
            }
            // The route is kept while the target is in water or the ship refuses the handoff;
            // otherwise it is dropped and the land logic below takes over.
            if (targetOccupiesWater() || !ship.canHandOffSurfaceRouteToLandNavigation()) return;
            ship.stopSurfaceRoute();
        }
        if ((ship.isInWater() || targetOccupiesWater()) && routeRetryTicks == 0) {
            // Set before the attempt, so a failed start is not retried for 10 ticks.
            routeRetryTicks = ROUTE_REPLAN_INTERVAL_TICKS;
            if (ship.tryStartSurfaceRoute(target, speed, 2)) return;
        }
        // In water with no route, ordinary navigation is halted rather than used.
        if (ship.isInWater()) {
            ship.getNavigation().stop();
            return;
        }
        // If no path is built, the move control is pointed straight at the target's position.
        if (!ship.getNavigation().moveTo(target, speed)) {
            ship.getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), speed);
        }
    }

    private boolean targetOccupiesWater() {
        // Also checks the fluid at the target's block, so a target standing in water counts even
        // when its in-water flag is off.
        return target.isInWater() || ship.level().getFluidState(target.blockPosition()).is(FluidTags.WATER);
    }

    private boolean surfaceRouteDestinationIsStale() {
        // No destination yields false, so no replan is triggered; e.g. target at x=3, z=0 against
        // destination 2.5, 0 gives 0.25, not stale.
        return ship.surfaceRouteDestination()
                .map(destination -> {
                    double dx = target.getX() - destination.x;
                    double dz = target.getZ() - destination.z;
                    return dx * dx + dz * dz >= ROUTE_REPLAN_DISTANCE_SQUARED;
                })
                .orElse(false);
    }
}
