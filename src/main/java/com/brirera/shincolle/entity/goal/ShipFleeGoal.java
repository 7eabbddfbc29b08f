/*
 * Sends a hurt ship back to its owner. The goal runs when the health ratio is at or below the
 * configured flee percentage, the grudge is above zero, and the owner is alive in the same level
 * between about 2.4 and 60 blocks away; it re-checks these conditions every tick. tick plans a
 * move every 16 ticks, using a surface route when either party is in water and ground navigation
 * otherwise. It teleports near the owner only when no movement could start and the owner is more
 * than 10 blocks away.
 */
package com.brirera.shincolle.entity.goal;

import com.brirera.shincolle.entity.PlayableShipEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/** Retreats to the owner when health falls to the configured threshold. */
public final class ShipFleeGoal extends Goal {
    private final PlayableShipEntity ship;
    private Player owner;
    private int retry;

    public ShipFleeGoal(PlayableShipEntity ship) {
        this.ship = ship;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public boolean canUse() {
        // The owner is refreshed on every check, and canContinueToUse reuses canUse, so tick sees
        // the owner from the latest check.
        owner = ship.getOwnerPlayer();
        if (owner == null || !owner.isAlive() || owner.isSpectator()
            || owner.level() != ship.level()
            || ship.riddenByPlayer() || ship.isPassenger()
            || ship.isOrderedToWait()
            || ship.craneState() > 0
            || ship.isLeashed()
            || ship.getGrudge() <= 0) {
            return false;
        }
        // Example: a flee setting of 25 triggers at a ratio of 0.25 or below, such as 5 of 20
        // health.
        float healthRatio = ship.getHealth() / ship.getMaxHealth();
        if (healthRatio > ship.behaviorSettings().fleeHealthPercent() * 0.01F) {
            return false;
        }
        double distance = ship.distanceToSqr(owner);
        return distance > 6.0D && distance < 3600.0D;
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public void start() {
        retry = 0;
        ship.stopSurfaceRoute();
        ship.stopHorizontalMovement();
    }

    @Override
    public void stop() {
        owner = null;
        retry = 0;
        ship.stopSurfaceRoute();
        ship.stopHorizontalMovement();
    }

    @Override
    public void tick() {
        if (owner == null) {
            return;
        }
        ship.getLookControl().setLookAt(owner, 10, ship.getMaxHeadXRot());
        // Post-decrement lets the first tick act at once; after that, 15 ticks are skipped between
        // attempts.
        if (retry-- > 0) {
            return;
        }
        retry = 15;

        if (ship.hasActiveSurfaceRoute()) {
            // A route aimed more than one block from the owner's current position, or one with no
            // destination, is dropped and planned again below.
            boolean stale = ship.surfaceRouteDestination()
                .map(point -> point.distanceToSqr(owner.position()) >= 1.0D)
                .orElse(true);
            if (stale) {
                ship.stopSurfaceRoute();
            } else {
                // Keep the route while the owner is in water or the ship
                // cannot hand off to land navigation yet.
                if (owner.isInWater() || !ship.canHandOffSurfaceRouteToLandNavigation()) {
                    return;
                }
                ship.stopSurfaceRoute();
            }
        }

        // Surface route when either is in water, ordinary navigation on land.
        if (ship.isInWater() || owner.isInWater()) {
            if (ship.tryStartSurfaceRoute(owner.position(), 1.2D, 2)) {
                return;
            }
        } else if (ship.getNavigation().moveTo(owner, 1.2D)) {
            return;
        }

        // Teleport only when no movement could be started and the owner is
        // far away.
        if (ship.distanceToSqr(owner) > 100.0D) {
            ShipFollowTeleport.tryTeleport(ship, owner.position(), 0.5D);
        }
    }
}
