/*
 * Binds the AKATSUKI ship definition to the LegacyDestroyerMobEntity base through its constructor;
 * the class adds no behaviour of its own.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Mob variant of Akatsuki. */
public final class AkatsukiMobEntity extends LegacyDestroyerMobEntity {
    public AkatsukiMobEntity(EntityType<? extends AkatsukiMobEntity> type, Level level) {
        super(type, level, ShipDefinitions.AKATSUKI);
    }
}
