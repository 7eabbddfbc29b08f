/*
 * Renders a ship's fishing hook as a small camera-facing textured square that bobs with the hook's
 * age. When the hook has an owner, it also draws a line from the owner to the hook. The bob offset
 * is computed once and shared by the sprite and the line, so the line's end moves with the sprite.
 * `FishingLine.delta` and `FishingLine.point` supply the line's shape, which is drawn through a
 * private render type for flat, unlit lines.
 */
package com.brirera.shincolle.client.render;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.ShipFishingHookEntity;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.OptionalDouble;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a ship's fishing hook sprite and the line from the owning ship to the hook.
 */
public final class ShipFishingHookRenderer extends EntityRenderer<ShipFishingHookEntity> {
    /**
     * The sprite is the vanilla fishing-hook texture, in the default namespace rather than the
     * mod's own.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace(
            "textures/entity/fishing_hook.png");

    public ShipFishingHookRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(ShipFishingHookEntity entity) {
        return TEXTURE;
    }

    @Override
    public void render(ShipFishingHookEntity entity, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight) {
        poseStack.pushPose();
        // The bob comes from the hook's tick count plus the partial tick, so it animates smoothly
        // between ticks. It is reused below for the line so both line ends stay in step with the
        // sprite.
        float bob = FishingLine.bob(entity.tickCount, partialTick);
        poseStack.translate(0.0F, bob, 0.0F);
        // Copying the camera orientation and then turning 180° about Y makes the square face the
        // viewer. The 0.5 scale below shrinks the unit square, which spans -0.5 to 0.5, to half a
        // block across.
        poseStack.mulPose(this.entityRenderDispatcher.cameraOrientation());
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        poseStack.scale(0.5F, 0.5F, 0.5F);
        VertexConsumer vertices = buffers.getBuffer(RenderType.entityCutout(TEXTURE));
        PoseStack.Pose last = poseStack.last();
        // The four corners run bottom-left, bottom-right, top-right, top-left. The v coordinate is
        // 1 at the bottom and 0 at the top, so the texture appears upright.
        vertices.addVertex(last, -0.5F, -0.5F, 0.0F).setColor(255, 255, 255, 255).setUv(0.0F, 1.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(last, 0.0F, 1.0F, 0.0F);
        vertices.addVertex(last, 0.5F, -0.5F, 0.0F).setColor(255, 255, 255, 255).setUv(1.0F, 1.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(last, 0.0F, 1.0F, 0.0F);
        vertices.addVertex(last, 0.5F, 0.5F, 0.0F).setColor(255, 255, 255, 255).setUv(1.0F, 0.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(last, 0.0F, 1.0F, 0.0F);
        vertices.addVertex(last, -0.5F, 0.5F, 0.0F).setColor(255, 255, 255, 255).setUv(0.0F, 0.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(last, 0.0F, 1.0F, 0.0F);
        // The pose is popped before the line is drawn, so the line is neither billboarded, bobbed
        // nor scaled with the sprite.
        poseStack.popPose();

        PlayableShipEntity owner = entity.owner();
        if (owner != null) {
            // `rotLerp` interpolates along the shorter way round the circle, so a yaw crossing
            // ±180° between ticks does not spin the line's anchor.
            float bodyYaw = Mth.rotLerp(partialTick, owner.yBodyRotO, owner.yBodyRot);
            // The host point is the owner's position interpolated for this frame, plus the same
            // seat offset `ShipRenderer` uses when drawing a ship on a Hime mount.
            Vec3 host = new Vec3(
                    Mth.lerp(partialTick, owner.xo, owner.getX()),
                    Mth.lerp(partialTick, owner.yo, owner.getY()),
                    Mth.lerp(partialTick, owner.zo, owner.getZ())).add(owner.himeSeatOffset(bodyYaw));
            Vec3 hook = new Vec3(
                    Mth.lerp(partialTick, entity.xo, entity.getX()),
                    Mth.lerp(partialTick, entity.yo, entity.getY()),
                    Mth.lerp(partialTick, entity.zo, entity.getZ()));
            // Besides the two end points, the line shape depends on the owner's size, handedness,
            // crouching and waiting state, and the bob.
            Vec3 delta = FishingLine.delta(host, hook, bodyYaw, owner.getBbWidth(), owner.getBbHeight(),
                    owner.getMainArm() == HumanoidArm.LEFT, owner.isCrouching(), owner.isOrderedToWait(),
                    bob);
            VertexConsumer line = buffers.getBuffer(LineType.TYPE);
            PoseStack.Pose pose = poseStack.last();
            // Sixteen segments use points 0 through 16. Each iteration emits a separate start/end
            // pair, which suits the line render mode where every two vertices form their own
            // segment.
            for (int step = 0; step < 16; step++) {
                Vec3 from = FishingLine.point(delta, step, bob);
                Vec3 to = FishingLine.point(delta, step + 1, bob);
                line.addVertex(pose.pose(), (float) from.x, (float) from.y, (float) from.z)
                        .setColor(200, 200, 200, 255);
                line.addVertex(pose.pose(), (float) to.x, (float) to.y, (float) to.z)
                        .setColor(200, 200, 200, 255);
            }
        }
        super.render(entity, yaw, partialTick, poseStack, buffers, packedLight);
    }

    /**
     * The class extends `RenderStateShard` only to reach its protected shader, line, transparency
     * and cull constants. The constructor's empty setup and clear actions just satisfy the
     * superclass.
     */
    private static final class LineType extends RenderStateShard {
        /**
         * The type uses position-and-colour vertices in line mode with a 256-byte buffer, no
         * crumbling overlay and no sorting. Lines are one unit wide, opaque and unculled, so they
         * show from either side.
         */
        private static final RenderType TYPE = RenderType.create("shincolle_fishing_line",
                DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.DEBUG_LINES, 256, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(POSITION_COLOR_SHADER)
                        .setLineState(new LineStateShard(OptionalDouble.of(1.0)))
                        .setTransparencyState(NO_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .createCompositeState(false));

        private LineType() {
            super("shincolle_fishing_line", () -> {}, () -> {});
        }
    }
}
