/*
 * Takao keeps all of Atago's behaviour and differs only in the ship definition it passes up.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TakaoEntity extends AtagoEntity {
    public TakaoEntity(EntityType<? extends TakaoEntity> entityType, Level level) {
        super(entityType, level, ShipDefinitions.TAKAO);
    }
}
