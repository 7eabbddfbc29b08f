/*
 * Abyssal destroyer entity that binds ShipDefinitions.ABYSSAL_DESTROYER_I and also exposes
 * attribute creation from the same definition.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinition;
import com.brirera.shincolle.entity.definition.ShipDefinitions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/** 深海驱逐I级。 */
public final class AbyssalDestroyerIEntity extends AbyssalDestroyerEntity {
    /**
     * Held in one constant so the constructor and createAttributes always use the same definition.
     */
    public static final ShipDefinition DEFINITION = ShipDefinitions.ABYSSAL_DESTROYER_I;

    public AbyssalDestroyerIEntity(EntityType<? extends AbyssalDestroyerIEntity> type, Level level) {
        super(type, level, DEFINITION);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return ShipEntity.createAttributes(DEFINITION);
    }
}
