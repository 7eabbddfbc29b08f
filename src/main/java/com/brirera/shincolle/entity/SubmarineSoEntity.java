/*
 * Declares the So submarine as a LegacySubmarineEntity built from ShipDefinitions.SUBMARINE_SO,
 * adding no behaviour beyond what the parent supplies.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class SubmarineSoEntity extends LegacySubmarineEntity {

    public SubmarineSoEntity(EntityType<? extends SubmarineSoEntity> type, Level level) {
        super(type, level, ShipDefinitions.SUBMARINE_SO);
    }
}
