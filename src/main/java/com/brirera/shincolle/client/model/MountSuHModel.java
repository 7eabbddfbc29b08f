/*
 * Names the mountsuh layer, fills it with the blank shared form, and runs the baked root through
 * the abyssal base using the submarine mount motion.
 */
package com.brirera.shincolle.client.model;

import static com.brirera.shincolle.client.model.LegacyBlankModel.*;

import com.brirera.shincolle.entity.ShipEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The ModelMountSuH model; its geometry is a blank placeholder (see LegacyBlankModel). */
public final class MountSuHModel extends LegacyAbyssalShipModel<ShipEntity> {
    public static final ModelLayerLocation LAYER = layer("mountsuh");

    public MountSuHModel(ModelPart root) {
        // SUBMARINE is the one value that sets this mount's movement apart.
        super(root, LegacyMountMotion.SUBMARINE);
    }

    public static LayerDefinition createBodyLayer() {
        return create();
    }
}
