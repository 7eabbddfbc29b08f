/*
 * Registers the hibiki layer and builds it from the HUMANOID, PLAYABLE and HIBIKI paths, which
 * cover what LegacyPlayableShipModel looks up, including its Hibiki-only parts; the constructor
 * selects the HIBIKI walk variant.
 */
package com.brirera.shincolle.client.model;

import static com.brirera.shincolle.client.model.LegacyBlankModel.*;

import com.brirera.shincolle.entity.ShipEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The ModelDestroyerHibiki model; its geometry is a blank placeholder (see LegacyBlankModel). */
public final class HibikiModel<T extends ShipEntity> extends LegacyPlayableShipModel<T> {
    public static final ModelLayerLocation LAYER = layer("hibiki");

    public HibikiModel(ModelPart root) {
        super(root, HEAD, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG, PlayableShipWalkPose.Variant.HIBIKI);
    }

    public static LayerDefinition createBodyLayer() {
        // Dropping HIBIKI here would leave the Hibiki-only part paths out of the layer.
        return create(HUMANOID, PLAYABLE, HIBIKI);
    }
}
