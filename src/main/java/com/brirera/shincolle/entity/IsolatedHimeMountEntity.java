/*
 * Declares the mount entity tied to the Isolated Hime ship definition, with all behaviour
 * inherited from LegacyHimeMountEntity.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Mount entity for Isolated Hime.
 */
public final class IsolatedHimeMountEntity extends LegacyHimeMountEntity {
    public IsolatedHimeMountEntity(final EntityType<? extends IsolatedHimeMountEntity> type, final Level level) {
        super(type, level, ShipDefinitions.ISOLATED_HIME);
    }
}
