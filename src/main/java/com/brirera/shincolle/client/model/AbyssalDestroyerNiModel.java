/*
 * Pairs the layer location named abyssaldestroyerni with a blank layer definition, and
 * LegacyAbyssalShipModel does all posing and drawing from the root part.
 */
package com.brirera.shincolle.client.model;

import static com.brirera.shincolle.client.model.LegacyBlankModel.*;

import com.brirera.shincolle.entity.ShipEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The ModelDestroyerNi model; its geometry is a blank placeholder (see LegacyBlankModel). */
public final class AbyssalDestroyerNiModel<T extends ShipEntity> extends LegacyAbyssalShipModel<T> {
    public static final ModelLayerLocation LAYER = layer("abyssaldestroyerni");

    public AbyssalDestroyerNiModel(ModelPart root) {
        super(root);
    }

    /**
     * Takes create() with no arguments, matching the other abyssal destroyer layers.
     */
    public static LayerDefinition createBodyLayer() {
        return create();
    }
}
