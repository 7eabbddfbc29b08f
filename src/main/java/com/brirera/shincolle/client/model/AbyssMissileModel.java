package com.brirera.shincolle.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** The abyss missile model; its geometry is a blank placeholder (see LegacyBlankModel). */
public final class AbyssMissileModel {
    public static final ModelLayerLocation LAYER = LegacyBlankModel.layer("abyss_missile");
    private final ModelPart root;

    public AbyssMissileModel(ModelPart root) {
        this.root = root;
    }

    public static LayerDefinition createBodyLayer() {
        return LegacyBlankModel.create();
    }

    public void renderFlight(int tickCount, Vec3 velocity, PoseStack pose, VertexConsumer buffer, int light,
            int overlay) {
        // The renderer applies no rotation, so the model points itself along its flight.
        root.yRot = (float) Mth.atan2(velocity.x, velocity.z);
        root.xRot = (float) Mth.atan2(velocity.y, velocity.horizontalDistance());
        root.render(pose, buffer, light, overlay, 0xFFFFFFFF);
    }
}
