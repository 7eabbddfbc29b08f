/*
 * Declares the Ka submarine as a LegacySubmarineEntity built from ShipDefinitions.SUBMARINE_KA,
 * adding no behaviour beyond what the parent supplies.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class SubmarineKaEntity extends LegacySubmarineEntity {

    public SubmarineKaEntity(EntityType<? extends SubmarineKaEntity> type, Level level) {
        super(type, level, ShipDefinitions.SUBMARINE_KA);
    }
}
