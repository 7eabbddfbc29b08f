package com.brirera.shincolle.entity.goal;

import com.brirera.shincolle.entity.PlayableShipEntity;

/**
 * Idle random stroll for owned ships. Strolling is suppressed while the ship
 * waits, rides or is ridden, fishes, holds a position command, patrols or
 * collects items.
 */
public final class OwnedRandomStrollGoal extends ShipRandomStrollGoal {
    /**
     * Passed to the base stroll goal as its interval.
     */
    private static final int LEGACY_INTERVAL_TICKS = 180;
    private final PlayableShipEntity ship;

    public OwnedRandomStrollGoal(PlayableShipEntity ship, double speedModifier) {
        super(ship, speedModifier, LEGACY_INTERVAL_TICKS);
        this.ship = ship;
    }

    /**
     * Conditions checked both before a stroll starts and while it runs, so a
     * stroll in progress stops as soon as one of them fails.
     */
    private boolean mayStroll() {
            return ship.idleStrollEnabled()
                // An unowned ship has no anchor to stroll around
                && ship.getOwnerUUID() != null
                && !ship.isOrderedToWait()
                && !ship.isPassenger()
                && ship.craneState() == 0
                && !ship.riddenByPlayer()
                && !ship.isFishing()
                && !ship.hasPositionCommand()
                && !ship.hasWaypointPatrol()
                && !ship.isCollectingNearbyItem();
    }

    @Override
    public boolean canUse() {
        // Short-circuit: the base check runs only while strolling is allowed.
        return mayStroll() && super.canUse();
    }

    @Override
    public boolean canContinueToUse() {
            return mayStroll() && super.canContinueToUse();
    }
}
