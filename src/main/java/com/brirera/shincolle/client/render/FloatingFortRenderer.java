/*
 * Draws the floating fort projectile with FloatingFortModel and one texture. render blends the yaw
 * between ticks, flips the frame as for a mob model, animates by age alone, and draws with
 * entityCutout. It then calls the base renderer, after the pop, so the base draws in the caller's
 * untouched stack.
 */
package com.brirera.shincolle.client.render;

import com.brirera.shincolle.client.model.FloatingFortModel;
import com.brirera.shincolle.entity.projectile.FloatingFortEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Renders the floating fort projectile with its legacy model. */
public final class FloatingFortRenderer extends EntityRenderer<FloatingFortEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "shincolle", "textures/entity/floating_fort.png");
    private final FloatingFortModel model;

    public FloatingFortRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new FloatingFortModel(context.bakeLayer(FloatingFortModel.LAYER));
    }

    @Override
    public void render(FloatingFortEntity fort, float entityYaw, float partialTicks,
                       PoseStack pose, MultiBufferSource sources, int packedLight) {
        pose.pushPose();
        // Turned to its yaw, then flipped and lifted like a mob model.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - Mth.lerp(partialTicks, fort.yRotO, fort.getYRot())));
        pose.scale(-1.0F, -1.0F, 1.0F);
        // Y is already negated by the scale above, so this negative shift raises the model by
        // 1.501 blocks in the world.
        pose.translate(0.0F, -1.501F, 0.0F);
        // The fort is no ship, so the model is animated without one.
        this.model.setupAnim(null, 0.0F, 0.0F, fort.tickCount + partialTicks, 0.0F, 0.0F);
        this.model.renderToBuffer(pose, sources.getBuffer(RenderType.entityCutout(TEXTURE)),
                packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        pose.popPose();
        // This runs after popPose, so the base renderer sees the stack without the flip and lift.
        super.render(fort, entityYaw, partialTicks, pose, sources, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(FloatingFortEntity entity) {
        return TEXTURE;
    }
}
