/*
 * Moves a ship along a chain of owned waypoint blocks. Each tick it resolves the current waypoint,
 * travels toward its navigation target while MovingFire runs, and once within 3 blocks waits out
 * the stay time before advancing. The ship holds the patrol state and decides the conditions. The
 * mover, which may be a separate entity, performs every movement and route call. A missing,
 * foreign or exhausted waypoint ends the patrol.
 */
package com.brirera.shincolle.entity.goal;

import com.brirera.shincolle.blockentity.WaypointNode;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.ShipEntity;

import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class WaypointPatrolGoal extends Goal {
    /**
     * Compared against distanceToSqr, so this equals an arrival radius of 3 blocks.
     */
    private static final double ARRIVAL_DISTANCE_SQUARED = 3.0D * 3.0D;
    private static final int ROUTE_RETRY_INTERVAL_TICKS = 10;
    private final PlayableShipEntity ship;
    private final ShipEntity mover;
    private final double speed;
    private int routeRetryTicks;
    private final MovingFire fire;

    public WaypointPatrolGoal(PlayableShipEntity ship, double speed) {
        // In the single-entity case, the ship moves itself.
        this(ship, ship, speed);
    }

    public WaypointPatrolGoal(PlayableShipEntity ship, ShipEntity mover, double speed) {
        this.ship = ship;
        this.mover = mover;
        this.speed = speed;
        this.fire = new MovingFire(ship);
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override public boolean canUse() {
        return !ship.riddenByPlayer() && ship.hasWaypointPatrol() && !ship.isOrderedToWait()
                && validTarget().isPresent();
    }

    @Override public boolean canContinueToUse() {
        return !ship.riddenByPlayer() && ship.hasWaypointPatrol() && !ship.isOrderedToWait()
                && validTarget().isPresent();
    }

    @Override
    public void stop() {
        fire.reset();
        routeRetryTicks = 0;
        if (mover.hasActiveSurfaceRoute()) mover.stopSurfaceRoute();
        mover.stopHorizontalMovement();
    }

    @Override
    public void tick() {
        var waypointResult = validTarget();
        if (waypointResult.isEmpty()) {
            // A removed block or a waypoint with a different owner ends the patrol instead of
            // leaving the ship idle.
            ship.stopWaypointPatrol();
            return;
        }
        WaypointNode waypoint = waypointResult.get();
        BlockPos targetPos = waypoint.nodePosition();
        Vec3 target = waypoint.navigationTarget();
        ship.getLookControl().setLookAt(target.x, target.y, target.z);
        if (mover.distanceToSqr(target) < ARRIVAL_DISTANCE_SQUARED) {
            mover.stopSurfaceRoute();
            mover.stopHorizontalMovement();
            // The wait is the longer of the node's stay and the ship's setting. For example, 40
            // against 20 means the ship counts up to 40 ticks before departing.
            if (ship.waypointStayTicks()
                    < Math.max(waypoint.stayTicks(), ship.behaviorSettings().waypointStayTicks())) {
                ship.incrementWaypointStayTicks();
                return;
            }
            // While the node refuses departure, the ship stays stopped and the check repeats every
            // tick.
            if (!waypoint.canDepart(ship)) return;
            var next = waypoint.next();
            // If the next node is the one just left, the ship takes the previous link instead, so
            // it does not immediately bounce back.
            if (next.isPresent() && ship.lastWaypoint().filter(next.get()::equals).isPresent()) {
                next = waypoint.previous();
            }
            // With no onward node, the ship still signals its departure before the patrol ends.
            if (next.isEmpty()) {
                waypoint.departed(ship);
                ship.stopWaypointPatrol();
                return;
            }
            waypoint.departed(ship);
            ship.advanceWaypointPatrol(targetPos, next.get());
            return;
        }
        fire.tick();
        moveToward(target, BlockPos.containing(target));
    }

    /**
     * Resolves the stored position to a waypoint block entity. The result is empty if the block is
     * not a WaypointNode or is not owned by the ship's owner.
     */
    private java.util.Optional<WaypointNode> validTarget() {
        return ship.waypointTarget().flatMap(position -> {
            var blockEntity = ship.level().getBlockEntity(position);
            if (blockEntity instanceof WaypointNode waypoint) {
                return waypoint.isOwnedBy(ship.getOwnerUUID())
                        ? java.util.Optional.of(waypoint) : java.util.Optional.empty();
            }
            return java.util.Optional.empty();
        });
    }

    private void moveToward(Vec3 target, BlockPos targetPos) {
        if (routeRetryTicks > 0) routeRetryTicks--;
        boolean targetInWater = ship.level().getFluidState(targetPos).is(FluidTags.WATER);
        // The retry counter keeps counting down even while a route is active.
        if (mover.hasActiveSurfaceRoute()) return;
        // A surface route is attempted at most once per 10 ticks when either end is in water. If
        // it fails, land navigation below is used.
        if ((mover.isInWater() || targetInWater) && routeRetryTicks == 0) {
            routeRetryTicks = ROUTE_RETRY_INTERVAL_TICKS;
            if (mover.tryStartSurfaceRoute(target, speed, 2)) return;
        }
        if (mover.isInWater()) { mover.getNavigation().stop(); return; }
        // If no path can be built, the mover steers straight at the target.
        if (!mover.getNavigation().moveTo(target.x, target.y, target.z, speed))
            mover.getMoveControl().setWantedPosition(target.x, target.y, target.z, speed);
    }
}
