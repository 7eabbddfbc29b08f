/*
 * Seats a monster Ikazuchi on a monster Inazuma at a height tied to Inazuma's size, and reports
 * whether one is seated.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Monster Inazuma, which can carry a monster Ikazuchi as a passenger.
 */
public final class InazumaMobEntity extends LegacyDestroyerMobEntity {
    public InazumaMobEntity(final EntityType<? extends InazumaMobEntity> type, final Level level) {
        super(type, level, ShipDefinitions.INAZUMA);
    }

    /** @return whether a monster Ikazuchi is seated */
    public boolean isRaidenCombined() {
        for (final Entity passenger : this.getPassengers()) {
            if (passenger instanceof IkazuchiMobEntity) {
                return true;
            }
        }
        return false;
    }

    @Override
    public double getPassengersRidingOffset() {
        // Scales with bounding-box height, so a 2-block-tall Inazuma seats its rider 0.94 blocks
        // up.
        return this.getBbHeight() * 0.47;
    }

    @Override
    protected void positionRider(final Entity passenger, final Entity.MoveFunction move) {
        if (passenger instanceof IkazuchiMobEntity && this.hasPassenger(passenger)) {
            // Centred on Inazuma's X and Z with no yaw offset.
            move.accept(passenger, this.getX(), this.getY() + this.getPassengersRidingOffset(), this.getZ());
            return;
        }
        super.positionRider(passenger, move);
    }
}
