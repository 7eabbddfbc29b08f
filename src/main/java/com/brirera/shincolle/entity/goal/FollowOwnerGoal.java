/*
 * Moves a ship, or a separate mover entity, toward its owner player or, when the ship holds a slot
 * in the owner's selected fleet, toward that slot's formation offset. canUse and canContinueToUse
 * check riding, leash, grudge and commands, and use a larger start distance and a smaller stop
 * distance. tick refreshes facing and target, lets ShipFollowTeleport act first, then uses a
 * surface route over water or ordinary navigation on land. Replanning is throttled. A surface
 * route timeout ends the goal and makes canUse refuse for 40 ticks, during which teleport state is
 * kept.
 */
package com.brirera.shincolle.entity.goal;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.entity.movement.route.MinecraftSurfaceResolver;
import com.brirera.shincolle.entity.movement.route.MovementSurface;
import com.brirera.shincolle.entity.movement.route.SurfaceKind;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.AdmiralFleetRoster;
import com.brirera.shincolle.player.FleetFormationLayout;

import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class FollowOwnerGoal extends Goal {

    /**
     * A running surface route is replanned once the target has drifted at least 1 block
     * horizontally from the route's destination.
     */
    private static final double SURFACE_ROUTE_REPLAN_DISTANCE_SQUARED = 1.0D;
    /**
     * Route start attempts are spaced at least 10 ticks apart through routeRetryTicks.
     */
    private static final int SURFACE_ROUTE_REPLAN_INTERVAL_TICKS = 10;
    private static final int SURFACE_ROUTE_TIMEOUT_RETRY_DELAY_TICKS = 40;
    private static final double LAND_SUPPORT_VERTICAL_TOLERANCE = 0.25D;
    private final ShipFollowTeleport teleport = new ShipFollowTeleport();
    private final PlayableShipEntity ship;
    private final ShipEntity mover;
    private final double speed;
    private final float startDistanceSquared;
    private final float stopDistanceSquared;
    /**
     * Only the two-argument constructor sets this; ranges then come from behaviour settings and
     * formation, and leash, passenger and grudge checks apply.
     */
    private boolean configuredRanges;
    /**
     * Written by followTarget on each call; true only while heading for a formation slot.
     */
    private boolean formationTarget;
    private Player owner;
    private Vec3 target = Vec3.ZERO;
    /**
     * Owner position at the last facing update, so facing follows actual movement rather than
     * every small step.
     */
    private double previousOwnerX;
    private double previousOwnerZ;
    private double facingX;
    private double facingZ;
    private int routeRetryTicks;
    private int timeoutRetryDelayTicks;

    private final MovingFire fire;

    /** Follow ranges come from the ship's behaviour settings and formation slot. */
    public FollowOwnerGoal(final PlayableShipEntity ship, final double speed) {
        // The fixed 12 and 3 distances are stored but not read once configuredRanges is set.
        this(ship, speed, 12.0F, 3.0F);
        configuredRanges = true;
    }

    // A ship collecting a nearby item tolerates a larger distance before following.
    private double startRangeSquared() {
        if (!configuredRanges) {
            return startDistanceSquared;
        }
        if (formationTarget) {
            // In formation the start threshold is 7 (about 2.65 blocks), or 64 (8 blocks) while
            // collecting an item.
            return ship.isCollectingNearbyItem() ? 64.0D : 7.0D;
        }
        // For example, followMax 6 and width 1.0 give 6.75, squared about 45.6; collecting adds 5,
        // giving 11.75, squared about 138.
        final double range = ship.behaviorSettings().followMax()
                + mover.getBbWidth() * 0.75D
                + (ship.isCollectingNearbyItem() ? 5.0D : 0.0D);
        return range * range;
    }

    private double stopRangeSquared() {
        if (!configuredRanges) {
            return stopDistanceSquared;
        }
        if (formationTarget) {
            // Formation following stops within 2 blocks of the slot.
            return 4.0D;
        }
        final double range = ship.behaviorSettings().followMin() + mover.getBbWidth() * 0.75D;
        return range * range;
    }

    /**
     * @param ship ship whose owner is followed
     * @param speed navigation speed
     * @param startDistance owner distance that starts following
     * @param stopDistance owner distance at which following stops
     */
    public FollowOwnerGoal(final PlayableShipEntity ship,
                           final double speed,
                           final float startDistance,
                           final float stopDistance) {
        this(ship, ship, speed, startDistance, stopDistance);
    }

    /** Following through a separate moving entity. */
    public FollowOwnerGoal(final PlayableShipEntity ship,
                           final ShipEntity mover,
                           final double speed,
                           final float startDistance,
                           final float stopDistance) {
        this.ship = ship;
        this.mover = mover;
        this.speed = speed;
        this.startDistanceSquared = startDistance * startDistance;
        this.stopDistanceSquared = stopDistance * stopDistance;
        this.fire = new MovingFire(ship);
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /** The follow target is refreshed every tick. */
    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public boolean canUse() {
        // && binds tighter than ||, so being ridden always blocks, while leash, passenger and
        // grudge block only with configured ranges.
        if (ship.riddenByPlayer() || configuredRanges
                && (ship.isLeashed() || ship.isPassenger() || ship.getGrudge() <= 0)) {
            return false;
        }
        // The post-timeout delay is counted down only through these canUse calls.
        if (timeoutRetryDelayTicks > 0) {
            --timeoutRetryDelayTicks;
            return false;
        }
        this.owner = ship.getOwnerPlayer();
        if (owner == null || owner.isSpectator() || ship.isOrderedToWait()
                || ship.craneState() > 0 || ship.hasWaypointPatrol() || ship.hasPositionCommand()) {
            return false;
        }
        // Facing starts from the owner's look direction, so the first formation offset matches
        // where the owner faces until they move.
        this.previousOwnerX = owner.getX();
        this.previousOwnerZ = owner.getZ();
        final Vec3 look = owner.getLookAngle();
        this.facingX = look.x;
        this.facingZ = look.z;
        this.target = followTarget();
        // Starting needs the larger distance and stopping the smaller one, so the ship does not
        // toggle at a single boundary.
        return mover.distanceToSqr(target) > startRangeSquared();
    }

    @Override
    public boolean canContinueToUse() {
        if (ship.riddenByPlayer() || configuredRanges
                && (ship.isLeashed() || ship.isPassenger() || ship.getGrudge() <= 0)) {
            return false;
        }
        // A surface route timeout ends following and arms the delay that canUse counts down.
        if (mover.consumeSurfaceRouteTimeout()) {
            timeoutRetryDelayTicks = SURFACE_ROUTE_TIMEOUT_RETRY_DELAY_TICKS;
            return false;
        }
        return owner != null
                && owner.isAlive()
                && owner.level() == mover.level()
                && !ship.isOrderedToWait()
                && ship.craneState() == 0
                && !ship.hasWaypointPatrol()
                && !ship.hasPositionCommand()
                && (mover.hasActiveSurfaceRoute() || mover.distanceToSqr(target) > stopRangeSquared());
    }

    @Override
    public void stop() {
        fire.reset();
        // Teleport state is kept while waiting out a route timeout.
        if (timeoutRetryDelayTicks == 0) {
            teleport.reset();
        }
        owner = null;
        target = Vec3.ZERO;
        routeRetryTicks = 0;
        if (mover.hasActiveSurfaceRoute()) {
            mover.stopSurfaceRoute();
        }
        mover.stopHorizontalMovement();
    }

    @Override
    public void tick() {
        // Facing is updated before the target so a moving owner's formation slot turns with their
        // heading.
        ship.getLookControl().setLookAt(owner, 10.0F, ship.getMaxHeadXRot());
        updateFacing();
        target = followTarget();
        // In another dimension nothing moves; canContinueToUse then ends the goal.
        if (owner.level() != mover.level()) {
            return;
        }
        if (formationTarget) {
            fire.tick();
        } else {
            fire.reset();
        }
        // A true result means teleport handled this tick, so routing is skipped and the replan
        // throttle cleared.
        if (teleport.tick(mover, owner.position(), false)) {
            routeRetryTicks = 0;
            return;
        }
        if (routeRetryTicks > 0) {
            --routeRetryTicks;
        }

        if (mover.hasActiveSurfaceRoute()) {
            // Replan only when the destination is stale and the throttle allows it; a new route
            // ends this tick.
            if (surfaceRouteDestinationIsStale() && routeRetryTicks == 0) {
                routeRetryTicks = SURFACE_ROUTE_REPLAN_INTERVAL_TICKS;
                if (mover.tryStartSurfaceRoute(target, speed, 2)) {
                    return;
                }
            }
            final boolean safelySupportedByLand = isSupportedByLand();
            // Once on land near the target, land navigation takes over.
            final boolean safelyAtLandDestination = !mover.isInWater()
                    && mover.distanceToSqr(target) <= stopRangeSquared();
            // Stay on the route while the target is in water, or while hand-off is refused and the
            // mover is neither on land nor at a land destination.
            if (targetOccupiesWater()
                    || !mover.canHandOffSurfaceRouteToLandNavigation()
                            && !safelySupportedByLand
                            && !safelyAtLandDestination) {
                return;
            }
            mover.stopSurfaceRoute();
        }

        // Water at either end needs a surface route; ordinary navigation is used otherwise.
        final boolean requiresSurfaceRoute = mover.isInWater() || targetOccupiesWater();
        if (requiresSurfaceRoute && routeRetryTicks == 0) {
            routeRetryTicks = SURFACE_ROUTE_REPLAN_INTERVAL_TICKS;
            if (mover.tryStartSurfaceRoute(target, speed, 2)) {
                return;
            }
        }
        // In water without a route, the mover holds position: navigation stops and the wanted
        // position is its own at speed zero.
        if (mover.isInWater()) {
            mover.getNavigation().stop();
            mover.getMoveControl().setWantedPosition(mover.getX(), mover.getY(), mover.getZ(), 0.0D);
            return;
        }
        // If navigation finds no path, the move control is pointed straight at the target.
        final boolean pathAvailable = mover.getNavigation().moveTo(target.x, target.y, target.z, speed);
        if (!pathAvailable) {
            mover.getMoveControl().setWantedPosition(target.x, target.y, target.z, speed);
        }
    }

    private boolean targetOccupiesWater() {
        return mover.level().getFluidState(BlockPos.containing(target)).is(FluidTags.WATER);
    }

    /**
     * Whether the mover, out of water, stands on a land surface near its current cell.
     */
    private boolean isSupportedByLand() {
        if (mover.isInWater()) {
            return false;
        }
        final BlockPos occupancyCell = mover.blockPosition();
        if (mover.level().getFluidState(occupancyCell).is(FluidTags.WATER)) {
            return false;
        }
        // Six cells are tried, from 2 below to 3 above; a land surface counts only if its entity
        // base is within 0.25 of the mover's Y.
        for (int offsetY = -2; offsetY <= 3; ++offsetY) {
            final Optional<MovementSurface> surface = MinecraftSurfaceResolver.resolve(
                    mover.level(), occupancyCell.offset(0, offsetY, 0), 0.35D, 4.0D);
            if (surface.isPresent()
                    && surface.get().kind() == SurfaceKind.LAND
                    && Math.abs(surface.get().entityBaseY() - mover.getY())
                            <= LAND_SUPPORT_VERTICAL_TOLERANCE) {
                return true;
            }
        }
        return false;
    }

    private boolean surfaceRouteDestinationIsStale() {
        // With no recorded destination the route is never treated as stale.
        return mover.surfaceRouteDestination().map(destination -> {
            final double dx = target.x - destination.x;
            final double dz = target.z - destination.z;
            return dx * dx + dz * dz >= SURFACE_ROUTE_REPLAN_DISTANCE_SQUARED;
        }).orElse(false);
    }

    private void updateFacing() {
        final double dx = owner.getX() - previousOwnerX;
        final double dz = owner.getZ() - previousOwnerZ;
        // Facing changes only after 0.1 blocks of movement since the last update; smaller steps
        // add up, so three 0.05 steps (0.15 in total) trigger it.
        if (dx * dx + dz * dz >= 0.01D) {
            facingX = dx;
            facingZ = dz;
            previousOwnerX = owner.getX();
            previousOwnerZ = owner.getZ();
        }
    }

    private Vec3 followTarget() {
        formationTarget = false;
        // For a non-server player the target is simply the owner's position.
        if (!(owner instanceof final ServerPlayer serverOwner)) {
            return owner.position();
        }
        return AdmiralCapabilities.get(serverOwner).flatMap(data -> {
            final AdmiralFleetRoster roster = data.fleetRoster();
            final int fleetIndex = roster.selectedFleet();
            final int formation = roster.formation(fleetIndex);

            // Fleet data with no slot for this ship falls through to orElseGet and the owner's
            // position.
            return roster.slotOf(fleetIndex, ship.getUUID()).map(slot -> {
                formationTarget = true;
                return owner.position()
                        .add(FleetFormationLayout.offset(formation, slot, facingX, facingZ));
            });
        }).orElseGet(owner::position);
    }
}
