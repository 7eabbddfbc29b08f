package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Player-side Hibiki, the first of the sisters Akatsuki carries. Her hat styles come from
 * PlayableShipEntity.
 */
public final class HibikiEntity extends PlayableShipEntity {
    public HibikiEntity(final EntityType<? extends HibikiEntity> type, final Level level) {
        super(type, level, ShipDefinitions.HIBIKI);
    }

    @Override
    public boolean hurt(final DamageSource source, final float amount) {
        final boolean damaged = super.hurt(source, amount);
        // As for Inazuma and Ikazuchi, a hit while carried by Akatsuki breaks up the whole sixth
        // division.
        if (damaged && this.getVehicle() instanceof AkatsukiEntity akatsuki) {
            akatsuki.dismountSixthDivision();
        }
        return damaged;
    }
}
