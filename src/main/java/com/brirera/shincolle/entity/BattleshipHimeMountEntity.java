/*
 * Binds the BATTLESHIP_HIME ship definition to the LegacyHimeMountEntity base, so the mount uses
 * the same definition as BattleshipHimeEntity and adds no behaviour itself.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Mount variant of the Battleship Hime. */
public final class BattleshipHimeMountEntity extends LegacyHimeMountEntity {
    public BattleshipHimeMountEntity(EntityType<? extends BattleshipHimeMountEntity> type, Level level) {
        super(type, level, ShipDefinitions.BATTLESHIP_HIME);
    }
}
