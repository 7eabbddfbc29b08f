package com.brirera.shincolle.entity.goal;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.ShipEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Moves the ship (or the entity that carries it) to the commanded position
 * given by {@link com.brirera.shincolle.entity.PlayableShipEntity}, firing while
 * moving and teleporting when it falls too far behind.
 */
public final class PositionCommandGoal extends Goal {
  /**
   * Within 3 blocks counts as arrived; canUse uses it too, so arrival ends the goal.
   */
  private static final double ARRIVAL_DISTANCE_SQUARED = 3.0D * 3.0D;
  private static final int ROUTE_RETRY_INTERVAL_TICKS = 10;
  private final ShipFollowTeleport teleport = new ShipFollowTeleport();
  private final PlayableShipEntity ship;
  private final ShipEntity mover;
  private final double speed;
  private int routeRetryTicks;
  private final MovingFire fire;

  public PositionCommandGoal(final PlayableShipEntity ship, final double speed) {
    this(ship, ship, speed);
  }

  public PositionCommandGoal(
      final PlayableShipEntity ship, final ShipEntity mover, final double speed) {
    this.ship = ship;
    this.mover = mover;
    this.speed = speed;
    fire = new MovingFire(ship);
    setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
  }

  @Override
  public boolean requiresUpdateEveryTick() {
    // Teleport and fire counters advance on every game tick.
    return true;
  }

  @Override
  public boolean canUse()  {
    // Item collection pre-empts only a ship that moves itself.
    if (mover == ship && ship.isCollectingNearbyItem()) {
      return false;
    }
    return !ship.riddenByPlayer()
        && !ship.isOrderedToWait()
        && ship.commandedPosition()
            .map(pos -> mover.distanceToSqr(Vec3.atBottomCenterOf(pos)) >= ARRIVAL_DISTANCE_SQUARED)
            .orElse(false);
  }

  @Override
  public boolean canContinueToUse() {
    return canUse();
  }

  @Override
  public void stop() {
    fire.reset();
    teleport.reset();
    routeRetryTicks = 0;
    if (mover.hasActiveSurfaceRoute()) {
      mover.stopSurfaceRoute();
    }
    mover.stopHorizontalMovement();
  }

  @Override
  public void tick() {
    // The command may be cleared between canUse and tick.
    BlockPos position = ship.commandedPosition().orElse(null);
    if (position == null) {
      return;
    }

    Vec3 target = Vec3.atBottomCenterOf(position);
    ship.getLookControl().setLookAt(target.x, target.y, target.z);

    // Arrived: halt and skip firing and teleport.
    if (mover.distanceToSqr(target) < ARRIVAL_DISTANCE_SQUARED) {
      if (mover.hasActiveSurfaceRoute()) {
        mover.stopSurfaceRoute();
      }
      mover.stopHorizontalMovement();
      return;
    }
    fire.tick();

    // Teleport toward the guarded entity, or the commanded position, when too
    // far away; not while a crane is active.
    final Entity guarded = ship.guardedEntity();
    if (ship.craneState() == 0
        && this.teleport.tick(this.mover,
            guarded == null ? target : guarded.position(), true)) {
      // A fresh route may be planned right after a teleport.
      routeRetryTicks = 0;
      return;
    }

    if (routeRetryTicks > 0) {
      routeRetryTicks--;
    }
    // Water is tested at the commanded block itself.
    boolean targetInWater = ship.level().getFluidState(position).is(FluidTags.WATER);
    // An active surface route keeps control until it ends.
    if (mover.hasActiveSurfaceRoute()) {
      return;
    }

    // Use a surface route in water; the retry interval limits how often a
    // route is planned.
    if ((mover.isInWater() || targetInWater) && routeRetryTicks == 0) {
        routeRetryTicks = ROUTE_RETRY_INTERVAL_TICKS;
        if (mover.tryStartSurfaceRoute(target, speed, 2)) {
          return;
        }
    }

    // In water with no surface route, ground navigation is stopped rather than used.
    if (mover.isInWater()) {
      mover.getNavigation().stop();
      return;
    }

    if (!mover.getNavigation().moveTo(target.x, target.y, target.z, speed)) {
      mover.getMoveControl().setWantedPosition(target.x, target.y, target.z, speed);
    }
  }
}
