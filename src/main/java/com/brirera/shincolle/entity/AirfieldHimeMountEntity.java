/*
 * Mount entity for the airfield hime, built on LegacyHimeMountEntity with the same
 * ShipDefinitions.AIRFIELD_HIME definition as the hime itself.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** 基地航空棲姫骑乘坐骑实体。 */
public final class AirfieldHimeMountEntity extends LegacyHimeMountEntity {
    public AirfieldHimeMountEntity(EntityType<? extends AirfieldHimeMountEntity> type, Level level) {
        super(type, level, ShipDefinitions.AIRFIELD_HIME);
    }
}
