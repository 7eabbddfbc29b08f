/*
 * Abyssal destroyer entity that binds ShipDefinitions.ABYSSAL_DESTROYER_RO through the shared
 * destroyer base.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** 深海驱逐ロ级。 */
public final class AbyssalDestroyerRoEntity extends AbyssalDestroyerEntity {
    public AbyssalDestroyerRoEntity(EntityType<? extends AbyssalDestroyerRoEntity> type,
                                    Level level) {
        super(type, level, ShipDefinitions.ABYSSAL_DESTROYER_RO);
    }
}
