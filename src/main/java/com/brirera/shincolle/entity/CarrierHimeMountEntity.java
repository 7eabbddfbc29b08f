/*
 * Binds the legacy hime mount to the carrier hime definition and adds no behaviour of its own.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class CarrierHimeMountEntity extends LegacyHimeMountEntity { public CarrierHimeMountEntity(EntityType<? extends CarrierHimeMountEntity> type, Level level) { super(type, level, ShipDefinitions.CARRIER_HIME); } }
