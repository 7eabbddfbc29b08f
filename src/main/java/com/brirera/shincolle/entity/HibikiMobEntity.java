/*
 * A legacy destroyer mob tied to the Hibiki ship definition. All of its behaviour is inherited.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class HibikiMobEntity extends LegacyDestroyerMobEntity {
    public HibikiMobEntity(EntityType<? extends HibikiMobEntity> type, Level level) { super(type, level, ShipDefinitions.HIBIKI); }
}
