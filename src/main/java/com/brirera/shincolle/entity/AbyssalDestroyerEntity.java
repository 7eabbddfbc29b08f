/*
 * Abstract base shared by the abyssal destroyer entities; it only passes type, level and ship
 * definition on to PlayableShipEntity.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinition;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** 深海驱逐共享基类。 */
public abstract class AbyssalDestroyerEntity extends PlayableShipEntity {
    protected AbyssalDestroyerEntity(EntityType<? extends AbyssalDestroyerEntity> type,
                                     Level level, ShipDefinition definition) {
        super(type, level, definition);
    }
}
