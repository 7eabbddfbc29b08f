/*
 * Builds this model on the playable ship model base rather than the carrier one, and picks the
 * AKATSUKI walk pose variant.
 */
package com.brirera.shincolle.client.model;

import static com.brirera.shincolle.client.model.LegacyBlankModel.*;

import com.brirera.shincolle.entity.ShipEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The ModelDestroyerAkatsuki model; its geometry is a blank placeholder (see LegacyBlankModel). */
public final class AkatsukiModel<T extends ShipEntity> extends LegacyPlayableShipModel<T> {
    public static final ModelLayerLocation LAYER = layer("akatsuki");

    public AkatsukiModel(ModelPart root) {
        // The walk pose variant is the last constructor argument here, after the same five HEAD,
        // arm and leg constants the carrier models pass.
        super(root, HEAD, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG, PlayableShipWalkPose.Variant.AKATSUKI);
    }

    /**
     * Passes both HUMANOID and PLAYABLE to create, where the carrier models pass HUMANOID alone.
     */
    public static LayerDefinition createBodyLayer() {
        return create(HUMANOID, PLAYABLE);
    }
}
