/*
 * Mount entity bound to the CARRIER_WD ship definition, with all of its behaviour inherited from
 * LegacyHimeMountEntity.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class CarrierWDMountEntity extends LegacyHimeMountEntity
{
    public CarrierWDMountEntity(EntityType<? extends CarrierWDMountEntity> t, Level l)
    {
        super(t, l, ShipDefinitions.CARRIER_WD);
    }
}
