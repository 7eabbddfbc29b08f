/*
 * Declares the rensouhou layer with the shared blank geometry and wraps the baked root in the
 * abyssal ship base without choosing any mount motion.
 */
package com.brirera.shincolle.client.model;

import static com.brirera.shincolle.client.model.LegacyBlankModel.*;

import com.brirera.shincolle.entity.ShipEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The ModelRensouhou model; its geometry is a blank placeholder (see LegacyBlankModel). */
public final class RensouhouModel<T extends ShipEntity> extends LegacyAbyssalShipModel<T> {
    public static final ModelLayerLocation LAYER = layer("rensouhou");

    public RensouhouModel(ModelPart root) {
        // The one-argument base constructor is used, unlike the mount models, which also pass a
        // LegacyMountMotion.
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        return create();
    }
}
