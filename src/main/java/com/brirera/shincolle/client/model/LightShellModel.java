/*
 * Wraps the baked root of the light_shell layer and draws it in a colour the caller gives; because
 * the layer is built from no path groups, the root has no child parts.
 */
package com.brirera.shincolle.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The light shell model; its geometry is a blank placeholder (see LegacyBlankModel). */
public final class LightShellModel {
    public static final ModelLayerLocation LAYER = LegacyBlankModel.layer("light_shell");
    private final ModelPart root;

    public LightShellModel(ModelPart root) {
        this.root = root;
    }

    public static LayerDefinition createBodyLayer() {
        return LegacyBlankModel.create();
    }

    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int colour) {
        // Unlike the shipyard model, the colour comes from the caller, which lets the caller tint
        // or fade the shell.
        root.render(pose, buffer, light, overlay, colour);
    }
}
