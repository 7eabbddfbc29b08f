package com.brirera.shincolle.client.render.block;

import com.brirera.shincolle.blockentity.AdmiralDeskBlockEntity;
import com.brirera.shincolle.client.legacy.GlStateManager;
import com.brirera.shincolle.client.legacy.LegacyBlockEntityRenderer;
import com.brirera.shincolle.client.legacy.LegacyRender;
import com.brirera.shincolle.client.legacy.MultiBufferSource;
import com.brirera.shincolle.client.model.ModelBlockDesk;
import com.brirera.shincolle.compat.LegacyRL;
import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.resources.Identifier;

/**
 * Renderer for the desk block entity. The model is flipped right-side-up and yawed
 * by the facing stored in the block metadata; it always draws the {@code blockdesk}
 * texture.
 */
@Environment(EnvType.CLIENT)
public class RenderDesk extends LegacyBlockEntityRenderer<AdmiralDeskBlockEntity> {

    private static final Identifier TEXTURE =
            LegacyRL.of("shincolle", "textures/blocks/blockdesk.png");

    private final ModelBlockDesk model = new ModelBlockDesk();

    @Override
    public void render(AdmiralDeskBlockEntity tile, float partialTicks, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        renderModel(model, tile.getRenderMetadata(), poseStack, bufferSource,
                packedLight, packedOverlay);
    }

    /**
     * Draw the desk model: lift it onto the block, flip it right-side-up (the model's
     * native frame is inverted) and yaw it by facing.
     */
    public static void renderModel(ModelBlockDesk model, int meta, PoseStack poseStack,
                                   MultiBufferSource bufferSource, int packedLight,
                                   int packedOverlay) {
        float angle = 0.0F;
        // Values 2, 6 and 7 also fall to the default, with no yaw.
        switch (meta & 7) { // low three bits hold the facing
            case 4: angle = -90.0F; break; // west
            case 5: angle = 90.0F; break;  // east
            case 3: angle = 180.0F; break; // south
            default: break;                // north and anything else
        }
        // The pop in the finally block keeps the pose stack balanced even if drawing throws.
        poseStack.pushPose();
        LegacyRender.beginBuffered(poseStack, bufferSource, packedLight, packedOverlay, TEXTURE);
        try {
            // The later rotations turn the model about this point, so centring on x and z keeps
            // the desk on its block for every facing.
            GlStateManager.translate(0.5F, 1.5F, 0.5F);    // lift onto the block
            GlStateManager.rotate(180.0F, 0.0F, 0.0F, 1.0F); // flip right-side-up
            GlStateManager.rotate(angle, 0.0F, 1.0F, 0.0F);  // yaw by facing
            // 0.0625 is 1/16, so one model unit draws as one sixteenth of a block.
            model.render(0.0625F);
        } finally {
            LegacyRender.endBuffered();
            poseStack.popPose();
        }
    }
}
