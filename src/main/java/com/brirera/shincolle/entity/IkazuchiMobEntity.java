package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Monster Ikazuchi, which periodically tries to ride a nearby monster Inazuma.
 */
public final class IkazuchiMobEntity extends LegacyDestroyerMobEntity {
    public IkazuchiMobEntity(final EntityType<? extends IkazuchiMobEntity> type, final Level level) {
        super(type, level, ShipDefinitions.IKAZUCHI);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Server side only, every 128 ticks.
        if (!this.level().isClientSide() && this.tickCount % 128 == 0) {
            this.tryRaidenCombine();
        }
    }

    /** @return whether this monster is riding a monster Inazuma */
    public boolean isRaidenCombined() {
        return this.getVehicle() instanceof InazumaMobEntity;
    }

    /** Rides the first free nearby monster Inazuma of the same scale level. */
    public boolean tryRaidenCombine() {
        // Nothing to do if already seated on a monster Inazuma.
        if (this.isRaidenCombined()) {
            return false;
        }
        // Searches 16 blocks sideways and 8 vertically for a live Inazuma that carries no Ikazuchi
        // and has the same scale level.
        for (final InazumaMobEntity inazuma : this.level().getEntitiesOfClass(
                InazumaMobEntity.class, this.getBoundingBox().inflate(16.0, 8.0, 16.0),
                candidate -> candidate.isAlive() && !candidate.isRaidenCombined()
                        && candidate.scaleLevel() == this.scaleLevel())) {
            // Only the first candidate is tried, with force. Its result is returned even on
            // failure.
            return this.startRiding(inazuma, true);
        }
        return false;
    }
}
