/*
 * Abyssal destroyer entity that binds ShipDefinitions.ABYSSAL_DESTROYER_NI through the shared
 * destroyer base.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** 深海驱逐二级。 */
public final class AbyssalDestroyerNiEntity extends AbyssalDestroyerEntity {
    public AbyssalDestroyerNiEntity(EntityType<? extends AbyssalDestroyerNiEntity> type,
                                    Level level) {
        super(type, level, ShipDefinitions.ABYSSAL_DESTROYER_NI);
    }
}
