package com.brirera.shincolle.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;

/** The takoyaki aircraft beside the Midway Hime; its geometry is a blank placeholder (see LegacyBlankModel). */
public final class TakoyakiModel {
    /** No layer is registered for it, so it bakes its own part. */
    private final ModelPart root = LegacyBlankModel.create().bakeRoot();

    /** Turns the aircraft with its hime's head, given in degrees. */
    public void animate(int tickCount, float relYaw, float xRot) {
        root.yRot = relYaw * ((float) Math.PI / 180F);
        root.xRot = xRot * ((float) Math.PI / 180F);
    }

    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int colour) {
        root.render(pose, buffer, light, overlay, colour);
    }
}
