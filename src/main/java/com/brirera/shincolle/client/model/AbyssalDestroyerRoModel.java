/*
 * Registers the abyssaldestroyerro layer location and hands the baked root to
 * LegacyAbyssalShipModel, which poses and draws it.
 */
package com.brirera.shincolle.client.model;

import static com.brirera.shincolle.client.model.LegacyBlankModel.*;

import com.brirera.shincolle.entity.ShipEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The ModelDestroyerRo model; its geometry is a blank placeholder (see LegacyBlankModel). */
public final class AbyssalDestroyerRoModel<T extends ShipEntity> extends LegacyAbyssalShipModel<T> {
    public static final ModelLayerLocation LAYER = layer("abyssaldestroyerro");

    public AbyssalDestroyerRoModel(ModelPart root) {
        super(root);
    }

    /**
     * Builds the layer with the argument-free create(), like the other abyssal destroyer models.
     */
    public static LayerDefinition createBodyLayer() {
        return create();
    }
}
