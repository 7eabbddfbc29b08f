/*
 * Draws the small shipyard in a legacy session by reusing SmallShipyardRenderer's drawing. The
 * model is baked once per renderer, straight from createBodyLayer rather than through a renderer
 * context. Each render reads the on or off texture and the facing from the block state, binds that
 * texture for the legacy path, and hands both to SmallShipyardRenderer.renderModel.
 */
package com.brirera.shincolle.client.render.block;

import com.brirera.shincolle.block.SmallShipyardBlock;
import com.brirera.shincolle.blockentity.SmallShipyardBlockEntity;
import com.brirera.shincolle.client.legacy.LegacyBlockEntityRenderer;
import com.brirera.shincolle.client.legacy.LegacyRender;
import com.brirera.shincolle.client.legacy.MultiBufferSource;
import com.brirera.shincolle.client.model.SmallShipyardModel;
import com.brirera.shincolle.client.render.SmallShipyardRenderer;
import com.brirera.shincolle.compat.LegacyRL;
import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/** The small shipyard drawn in a legacy session, through {@link SmallShipyardRenderer}'s model and textures. */
@Environment(EnvType.CLIENT)
public class RenderSmallShipyard extends LegacyBlockEntityRenderer<SmallShipyardBlockEntity> {

    private final SmallShipyardModel model = new SmallShipyardModel(SmallShipyardModel.createBodyLayer().bakeRoot());

    @Override
    public void render(SmallShipyardBlockEntity tile, float partialTicks, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        BlockState state = tile.getBlockState();
        // The hasProperty check covers states without ACTIVE, which draw with TEXTURE_OFF, as an
        // ACTIVE value of false does.
        ResourceLocation texture = state.hasProperty(SmallShipyardBlock.ACTIVE) && state.getValue(SmallShipyardBlock.ACTIVE)
                ? SmallShipyardRenderer.TEXTURE_ON : SmallShipyardRenderer.TEXTURE_OFF;
        // A state without FACING falls back to north, so the model still gets an angle.
        Direction facing = state.hasProperty(SmallShipyardBlock.FACING) ? state.getValue(SmallShipyardBlock.FACING) : Direction.NORTH;
        LegacyRender.bindTexture(LegacyRL.of(texture.toString()));
        SmallShipyardRenderer.renderModel(model, texture, SmallShipyardRenderer.facingAngle(facing), poseStack,
                type -> bufferSource.getBuffer(LegacyRender.modelRenderType()), packedLight);
    }
}
