/*
 * Lets ambient strolling run only while the ship has no owner UUID and is not ordered to wait, on
 * top of the base stroll checks.
 */
package com.brirera.shincolle.entity.goal;

import com.brirera.shincolle.entity.PlayableShipEntity;

/** Keeps feral ambient strolling disabled for every owned ship type. */
public final class UnownedRandomStrollGoal extends ShipRandomStrollGoal {
    private final PlayableShipEntity ship;

    public UnownedRandomStrollGoal(PlayableShipEntity ship, double speed) {
        super(ship, speed); this.ship = ship;
    }
    /**
     * The ownership and wait checks come before super, so they short-circuit the base checks.
     */
    @Override public boolean canUse() { return ship.getOwnerUUID() == null && !ship.isOrderedToWait() && super.canUse(); }
    @Override public boolean canContinueToUse() {
        return ship.getOwnerUUID() == null && !ship.isOrderedToWait() && super.canContinueToUse();
    }
}
