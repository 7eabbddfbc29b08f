/*
 * Draws the admiral desk block entity with a model baked from LAYER and one fixed texture. The
 * constructor bakes the layer once, and render reads the block's FACING and hands off to the
 * static draw. Other code can also call draw with its own model and facing. draw wraps all its
 * transforms in one push and pop, so the caller's pose stack is left as it was.
 */
package com.brirera.shincolle.client.render;

import com.brirera.shincolle.block.AdmiralDeskBlock;
import com.brirera.shincolle.blockentity.AdmiralDeskBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

/** Draws the admiral desk model, turned to the block's facing. */
public final class AdmiralDeskRenderer implements BlockEntityRenderer<AdmiralDeskBlockEntity> {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("shincolle", "admiral_desk"), "main");
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/block/admiral_desk.png");
    private final ModelPart model;

    public AdmiralDeskRenderer(BlockEntityRendererProvider.Context ctx) {
        this.model = ctx.bakeLayer(LAYER);
    }

    /** The desk geometry is model art with no source here, so the layer is a blank placeholder. */
    public static LayerDefinition createLayer() {
        // The texture is declared as 64 by 64, and the mesh has no cubes, so the baked root draws
        // nothing.
        return LayerDefinition.create(new MeshDefinition(), 64, 64);
    }

    @Override
    public void render(AdmiralDeskBlockEntity desk, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        draw(model, desk.getBlockState().getValue(AdmiralDeskBlock.FACING), pose, buffers, light, overlay);
    }

    /** Placed like the small shipyard: centred, lifted, flipped upright and turned to the facing. */
    public static void draw(ModelPart model, Direction facing, PoseStack pose, MultiBufferSource buffers,
                            int light, int overlay) {
        pose.pushPose();
        // Centred on the block and lifted 1.5 blocks, so that after the 180-degree turn about Z
        // the upside-down model frame stands upright on the block.
        pose.translate(0.5, 1.5, 0.5);
        pose.mulPose(Axis.ZP.rotationDegrees(180.0F));
        // The yaw comes from SmallShipyardRenderer.facingAngle, so for any facing the desk turns
        // the same way as the small shipyard.
        pose.mulPose(Axis.YP.rotationDegrees(SmallShipyardRenderer.facingAngle(facing)));
        // entityCutoutNoCull keeps back faces, so faces seen from behind are still drawn, and
        // 0xFFFFFFFF draws the texture untinted.
        model.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)), light, overlay, 0xFFFFFFFF);
        pose.popPose();
    }
}
