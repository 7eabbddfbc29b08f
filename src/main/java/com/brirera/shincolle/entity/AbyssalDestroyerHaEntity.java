/*
 * Abyssal destroyer entity that binds ShipDefinitions.ABYSSAL_DESTROYER_HA through the shared
 * destroyer base.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** 深海驱逐ハ级。 */
public final class AbyssalDestroyerHaEntity extends AbyssalDestroyerEntity {
    public AbyssalDestroyerHaEntity(EntityType<? extends AbyssalDestroyerHaEntity> type,
                                    Level level) {
        super(type, level, ShipDefinitions.ABYSSAL_DESTROYER_HA);
    }
}
