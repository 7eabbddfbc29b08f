/*
 * Midway Hime's mount binds LegacyHimeMountEntity to the MIDWAY_HIME definition; following the
 * host, copying its stats and saving all come from that base class.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Midway Hime's mount.
 */
public final class MidwayHimeMountEntity extends LegacyHimeMountEntity {
    public MidwayHimeMountEntity(EntityType<? extends MidwayHimeMountEntity> type, Level level) {
        super(type, level, ShipDefinitions.MIDWAY_HIME);
    }
}
