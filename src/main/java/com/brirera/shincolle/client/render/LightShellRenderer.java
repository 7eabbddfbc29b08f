/*
 * Draws a light shell with its own model and the ammunition texture, turned to face along its
 * flight direction. It interpolates the shell's yaw and pitch between the previous and current
 * tick and applies them inside a pushed pose. It pops that pose before the base renderer adds its
 * extras.
 */
package com.brirera.shincolle.client.render;

import com.brirera.shincolle.client.model.LightShellModel;
import com.brirera.shincolle.entity.projectile.LightShellEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Renders the light shell with its shell model and ammunition texture. */
public final class LightShellRenderer extends EntityRenderer<LightShellEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "shincolle", "textures/item/ammo.png");

    private final LightShellModel model;

    public LightShellRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new LightShellModel(context.bakeLayer(LightShellModel.LAYER));
    }

    @Override
    public void render(LightShellEntity shell, float entityYaw, float partialTicks,
                       PoseStack pose, MultiBufferSource sources, int packedLight) {
        pose.pushPose();
        // The -90 yaw offset turns the model's axis to match the entity's heading.
        pose.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTicks, shell.yRotO, shell.getYRot()) - 90.0F));
        // Pitch is applied about Z after yaw, so the shell tilts up or down along its heading.
        pose.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partialTicks, shell.xRotO, shell.getXRot())));
        pose.scale(1.0F, 1.0F, 1.0F);
        // The 0xFFFFFFFF colour is an opaque white tint, so the texture is drawn unchanged.
        this.model.renderToBuffer(pose, sources.getBuffer(RenderType.entityCutout(TEXTURE)),
                packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        // The pose is popped before super.render so that the shell's rotation does not reach the
        // name tag.
        pose.popPose();
        super.render(shell, entityYaw, partialTicks, pose, sources, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(LightShellEntity entity) { return TEXTURE; }
}
