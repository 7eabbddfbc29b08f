/*
 * Wraps the baked root of the large_shipyard layer and draws it; because the layer is created from
 * no path groups, the root has no child parts.
 */
package com.brirera.shincolle.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The large shipyard model; its geometry is a blank placeholder (see LegacyBlankModel). */
public final class LargeShipyardModel {
    public static final ModelLayerLocation LAYER = LegacyBlankModel.layer("large_shipyard");
    private final ModelPart root;

    public LargeShipyardModel(ModelPart root) {
        this.root = root;
    }

    public static LayerDefinition createLayer() {
        return LegacyBlankModel.create();
    }

    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        // 0xFFFFFFFF is opaque white, so the texture colours are drawn untinted.
        root.render(pose, buffer, light, overlay, 0xFFFFFFFF);
    }
}
