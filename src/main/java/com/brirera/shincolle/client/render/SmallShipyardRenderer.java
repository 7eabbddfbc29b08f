/*
 * Draws the small shipyard block's model each frame. The block state chooses the texture (on or
 * off, from `ACTIVE`) and the turn angle (from `FACING`). The static `renderModel` and
 * `facingAngle` are public, so other code can draw the same model with its own texture and angle
 * without a block entity.
 */
package com.brirera.shincolle.client.render;

import com.brirera.shincolle.block.SmallShipyardBlock;
import com.brirera.shincolle.blockentity.SmallShipyardBlockEntity;
import com.brirera.shincolle.client.model.SmallShipyardModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public final class SmallShipyardRenderer implements BlockEntityRenderer<SmallShipyardBlockEntity> {
    /**
     * These two textures are picked by the block's `ACTIVE` property: `TEXTURE_ON` when true,
     * `TEXTURE_OFF` otherwise.
     */
    public static final ResourceLocation TEXTURE_OFF =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/block/small_shipyard.png");
    public static final ResourceLocation TEXTURE_ON =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/block/small_shipyard_on.png");
    private final SmallShipyardModel model;

    public SmallShipyardRenderer(BlockEntityRendererProvider.Context ctx) {
        // The model is baked once, when the renderer is created.
        this.model = new SmallShipyardModel(ctx.bakeLayer(SmallShipyardModel.LAYER));
    }

    /** Draws the shipyard model with the given texture, turned by the facing angle. */
    public static void renderModel(SmallShipyardModel model, ResourceLocation texture, float facingDegrees,
                                   PoseStack poseStack, MultiBufferSource buffers, int light) {
        poseStack.pushPose();
        // Moving to the block centre at height 1.5, then turning 180° about Z, flips the model
        // upside down. This suits models built with y pointing down, and the 1.5 makes up for that
        // flip.
        poseStack.translate(0.5, 1.5, 0.5);
        poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(facingDegrees));
        // Cutout without back-face culling shows faces from both sides. Because the overlay is
        // fixed as none, the overlay passed to `render` is ignored.
        model.render(poseStack, buffers.getBuffer(RenderType.entityCutoutNoCull(texture)), light,
                OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    @Override
    public void render(SmallShipyardBlockEntity be, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                       int light, int overlay) {
        BlockState state = be.getBlockState();
        renderModel(this.model, state.getValue(SmallShipyardBlock.ACTIVE) ? TEXTURE_ON : TEXTURE_OFF,
                facingAngle(state.getValue(SmallShipyardBlock.FACING)), poseStack, buffers, light);
    }

    /** Y rotation to turn the model's front toward the horizontal facing. */
    public static float facingAngle(Direction facing) {
        // Example: an east-facing block turns 90°. North, and any vertical direction, fall through
        // to 0°.
        return switch (facing) {
            case SOUTH -> 180F;
            case WEST -> -90F;
            case EAST -> 90F;
            default -> 0F;
        };
    }
}
