/*
 * A legacy hime mount tied to the harbour hime ship definition. All of its behaviour comes from
 * LegacyHimeMountEntity.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class HarbourHimeMountEntity extends LegacyHimeMountEntity {
    public HarbourHimeMountEntity(
            EntityType<? extends HarbourHimeMountEntity> type,
            Level level) {
        super(type, level, ShipDefinitions.HARBOUR_HIME);
    }
}
