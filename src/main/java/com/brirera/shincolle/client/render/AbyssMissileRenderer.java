/*
 * Draws a heavy shell in flight as the abyss missile model, with no ground shadow. It passes the
 * shell's age in ticks and its current velocity to the model's flight pose, then lets the base
 * renderer add its usual extras such as a name tag.
 */
package com.brirera.shincolle.client.render;

import com.brirera.shincolle.client.model.AbyssMissileModel;
import com.brirera.shincolle.entity.projectile.HeavyShellEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** Renders a heavy shell with the abyss missile model in flight. */
public final class AbyssMissileRenderer extends EntityRenderer<HeavyShellEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
        "shincolle", "textures/entity/abyss_missile.png");

    private final AbyssMissileModel model;

    public AbyssMissileRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new AbyssMissileModel(context.bakeLayer(AbyssMissileModel.LAYER));
        this.shadowRadius = 0;
    }

    @Override
    public void render(HeavyShellEntity missile, float entityYaw, float partialTicks,
                       PoseStack pose, MultiBufferSource sources, int packedLight) {
        // The model poses itself from tickCount and the delta movement. No pose push happens here,
        // so any transform it applies is its own concern.
        this.model.renderFlight(missile.tickCount, missile.getDeltaMovement(), pose,
            sources.getBuffer(RenderType.entityCutout(TEXTURE)), packedLight, OverlayTexture.NO_OVERLAY);
        super.render(missile, entityYaw, partialTicks, pose, sources, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(HeavyShellEntity entity) {
        return TEXTURE;
    }
}
