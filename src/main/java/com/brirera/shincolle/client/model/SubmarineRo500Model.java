/*
 * Names the submarinero500 layer, fills it with a blank humanoid body, and drives the baked root
 * with the carrier ship base by head and limbs.
 */
package com.brirera.shincolle.client.model;

import static com.brirera.shincolle.client.model.LegacyBlankModel.*;

import com.brirera.shincolle.entity.ShipEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The ModelSubmRo500 model; its geometry is a blank placeholder (see LegacyBlankModel). */
public final class SubmarineRo500Model<T extends ShipEntity> extends LegacyCarrierShipModel<T> {
    public static final ModelLayerLocation LAYER = layer("submarinero500");

    public SubmarineRo500Model(ModelPart root) {
        // The part names passed here have to exist in the HUMANOID layer built below, or the base
        // cannot find them in the baked root.
        super(root, HEAD, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG, null, 1.0F);
    }

    public static LayerDefinition createBodyLayer() {
        return create(HUMANOID);
    }
}
