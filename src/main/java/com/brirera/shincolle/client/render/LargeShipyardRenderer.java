/*
 * Draws a large shipyard's master block entity according to the MBS value in its block state. The
 * constructor bakes both models once. render draws nothing at 0, draws the shipyard model
 * otherwise, and at 2 adds the translucent vortex under the same transform.
 */
package com.brirera.shincolle.client.render;

import com.brirera.shincolle.block.LargeShipyardStructure;
import com.brirera.shincolle.blockentity.LargeShipyardBlockEntity;
import com.brirera.shincolle.client.model.LargeShipyardModel;
import com.brirera.shincolle.client.model.VortexModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the formed large shipyard at its master block, and the vortex while it builds. The parts
 * turn invisible once formed, so this is the only drawing of the structure.
 */
public final class LargeShipyardRenderer implements BlockEntityRenderer<LargeShipyardBlockEntity> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/block/large_shipyard.png");
    private static final ResourceLocation VORTEX_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/block/vortex.png");
    private final LargeShipyardModel shipyard;
    private final VortexModel vortex;

    public LargeShipyardRenderer(BlockEntityRendererProvider.Context ctx) {
        this.shipyard = new LargeShipyardModel(ctx.bakeLayer(LargeShipyardModel.LAYER));
        this.vortex = new VortexModel(ctx.bakeLayer(VortexModel.LAYER));
    }

    @Override
    public void render(LargeShipyardBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        // MBS is 0 unformed, 1 formed and 2 while building.
        int state = be.getBlockState().getValue(LargeShipyardStructure.MBS);
        // Returning before pushPose keeps the pose stack balanced, because no push is left without
        // a pop.
        if (state == 0) return;
        pose.pushPose();
        // This is the same placement as the admiral desk: centred, lifted 1.5 blocks and turned
        // 180 degrees about Z. No facing turn follows, so the shipyard always faces one way.
        pose.translate(0.5, 1.5, 0.5);
        pose.mulPose(Axis.ZP.rotationDegrees(180.0F));
        shipyard.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)), light, overlay);
        if (state == 2) {
            // Drawn after the shipyard and under the same transform, so it shares the shipyard's
            // position; entityTranslucent lets the vortex texture's alpha show through.
            vortex.render(pose, buffers.getBuffer(RenderType.entityTranslucent(VORTEX_TEXTURE)), light, overlay);
        }
        pose.popPose();
    }
}
