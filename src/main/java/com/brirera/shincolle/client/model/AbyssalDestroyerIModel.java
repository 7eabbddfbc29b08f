/*
 * Binds the abyssal ship model base to AbyssalDestroyerIEntity alone, where its sibling destroyer
 * models stay generic over ShipEntity, and supplies the layer location and definition.
 */
package com.brirera.shincolle.client.model;

import static com.brirera.shincolle.client.model.LegacyBlankModel.*;

import com.brirera.shincolle.entity.AbyssalDestroyerIEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The ModelDestroyerI model; its geometry is a blank placeholder (see LegacyBlankModel). */
public final class AbyssalDestroyerIModel extends LegacyAbyssalShipModel<AbyssalDestroyerIEntity> {
    public static final ModelLayerLocation LAYER = layer("abyssaldestroyeri");

    public AbyssalDestroyerIModel(ModelPart root) {
        super(root);
    }

    /**
     * Uses the argument-free create(), so this layer is built the same way as the other abyssal
     * destroyers.
     */
    public static LayerDefinition createBodyLayer() {
        return create();
    }
}
