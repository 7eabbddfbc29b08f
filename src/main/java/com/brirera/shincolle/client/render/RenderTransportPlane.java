/*
 * Draws the transport plane entity. render pushes a pose, turns it by interpolated yaw and pitch,
 * flips and shifts the model frame, sets the propeller angle from interpolated spin, then draws
 * the model with a cutout render type using the faction texture. It pops the pose before handing
 * off to the superclass.
 */
package com.brirera.shincolle.client.render;

import com.brirera.shincolle.client.legacy.LegacyEntityRenderer;
import com.brirera.shincolle.client.legacy.MultiBufferSource;
import com.brirera.shincolle.client.model.ModelTransportPlane;
import com.brirera.shincolle.entity.other.EntityTransportPlane;
import com.brirera.shincolle.utility.FactionHelper;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Transport-plane renderer. The frame follows the entity's yaw and pitch;
 * {@link ModelTransportPlane#spin} animates the propeller. One of two textures is
 * chosen by faction.
 */
@Environment(EnvType.CLIENT)
public class RenderTransportPlane extends LegacyEntityRenderer<EntityTransportPlane> {

    /**
     * Baked once per renderer in the constructor, so this layer must be registered before the
     * renderer is created.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("shincolle", "transport_plane"), "main");

    /**
     * Index 0 is used for the abyssal faction and index 1 for every other faction.
     */
    private static final Identifier[] TEX = {
            Identifier.fromNamespaceAndPath("shincolle", "textures/entity/transport_plane_0.png"),
            Identifier.fromNamespaceAndPath("shincolle", "textures/entity/transport_plane_1.png") };

    private final ModelTransportPlane model;

    public RenderTransportPlane(EntityRendererProvider.Context ctx) {
        super(ctx);
        model = new ModelTransportPlane(ctx.bakeLayer(LAYER));
        shadowRadius = 1.6F;
    }

    @Override
    public void render(EntityTransportPlane e, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Paired with popPose below so that super.render receives the untransformed stack.
        poseStack.pushPose();
        // Orientation: yaw + pitch (no roll); flip the model's native frame and lower it.
        poseStack.rotate(Axis.YP.rotationDegrees(180F - Mth.rotLerp(partialTicks, e.yRotO, e.getYRot())));
        poseStack.rotate(Axis.XP.rotationDegrees(-Mth.lerp(partialTicks, e.xRotO, e.getXRot())));
        // Scaling X and Y by -1 matches a 180-degree turn about Z, and the translate that follows
        // works in that flipped frame.
        poseStack.scale(-1F, -1F, 1F);
        poseStack.translate(0F, -1.501F, 0F);

        // spin is stored on the shared model, so it must be set each frame before renderToBuffer.
        model.spin(Mth.lerp(partialTicks, e.spinO, e.spin));
        model.renderToBuffer(poseStack, buffers.getBuffer(RenderTypes.entityCutout(getTextureLocation(e))),
                packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);

        poseStack.popPose();
        super.render(e, entityYaw, partialTicks, poseStack, buffers, packedLight);
    }

    @Override
    public Identifier getTextureLocation(EntityTransportPlane e) {
        return TEX[e.faction() == FactionHelper.ABYSSAL ? 0 : 1];
    }
}
