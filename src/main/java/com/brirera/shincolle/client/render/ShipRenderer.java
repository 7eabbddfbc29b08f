/*
 * A single mob renderer serves every ship class. It pairs a baked model with a fixed texture and a
 * 0.4 shadow radius, and always adds the held-item layer. It adds the rigging layer only when
 * given a `HimeSeat`. While a ship sits on a Hime mount, the whole body, including its layers and
 * the Midway Hime takoyaki pass, is shifted by the seat offset less any riding camera shift. The
 * badge for playable ships is drawn afterwards, outside that shift.
 */
package com.brirera.shincolle.client.render;

import com.brirera.shincolle.client.RidingSkillInput;
import com.brirera.shincolle.client.model.MidwayHimeModel;
import com.brirera.shincolle.client.model.ShipMiscModel;
import com.brirera.shincolle.client.model.TakoyakiModel;
import com.brirera.shincolle.entity.HimeRigging;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.ShipEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.function.Function;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * One renderer for every ship class. {@link HimeSeat} describes the Hime-mount rigging; a null seat means the class
 * has no Hime-mount rigging to render.
 */
public final class ShipRenderer<T extends ShipEntity, M extends EntityModel<T>> extends MobRenderer<T, M> {
    /** The Hime-mount rigging: its model layer, the model factory and the texture. */
    public record HimeSeat(ModelLayerLocation layer,
            Function<ModelPart, ? extends EntityModel<? super ShipEntity>> model,
            ResourceLocation texture) {
    }

    private final ResourceLocation texture;
    /**
     * This is null for classes without Hime-mount rigging. It gates both the rigging layer and the
     * seated body shift in `render`.
     */
    private final HimeSeat seat;
    /** Takoyaki translucent pass, only created for Midway Hime models. */
    private final TakoyakiModel takoyaki;
    private static final ResourceLocation TAKOYAKI_TEXTURE = ResourceLocation.fromNamespaceAndPath("shincolle",
            "textures/entity/aircraft_takoyaki.png");

    /**
     * This constructor passes a null seat, so no rigging layer is added and the seated shift is
     * never applied.
     */
    public ShipRenderer(EntityRendererProvider.Context ctx, ResourceLocation texture,
            ModelLayerLocation layer, Function<ModelPart, M> modelFactory) {
        this(ctx, texture, layer, modelFactory, null);
    }

    public ShipRenderer(EntityRendererProvider.Context ctx, ResourceLocation texture,
            ModelLayerLocation layer, Function<ModelPart, M> modelFactory, HimeSeat seat) {
        // The model is built once per renderer from the baked layer. 0.4 is the shadow radius.
        super(ctx, modelFactory.apply(ctx.bakeLayer(layer)), 0.4F);
        this.texture = texture;
        this.seat = seat;
        // `renderTakoyaki` also requires the model to be a `ShipMiscModel` that asks for the
        // takoyaki. This field only decides whether that pass can run at all.
        this.takoyaki = this.getModel() instanceof MidwayHimeModel
                ? new TakoyakiModel() : null;

        this.addLayer(new ShipHeldItemLayer<>(this, ctx.getItemInHandRenderer()));
        if (seat != null) {
            // The rigging model is baked from the seat's own layer once, at construction.
            addLayer(new RiggingLayer<>(this, seat, seat.model().apply(ctx.bakeLayer(seat.layer()))));
        }
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return texture;
    }

    /** No death flip for ships. */
    @Override
    protected float getFlipDegrees(T entity) {
        return 0.0F;
    }

    /**
     * While seated on a Hime mount, the ship is drawn shifted by the seat offset, less any riding camera shift.
     */
    @Override
    public void render(T entity, float yaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffers,
            int light) {
        // Both conditions are needed: a seated ship whose renderer has no seat is drawn at its
        // plain position.
        if (seat != null && entity.seatedOnHimeMount()) {
            Vec3 offset = entity.himeSeatOffset(Mth.rotLerp(partialTicks, entity.yBodyRotO, entity.yBodyRot));
            poseStack.pushPose();
            // Translations compose, so the net shift is the seat offset minus the camera shift.
            // With no camera shift, only the seat offset applies.
            Vec3 cameraShift = RidingSkillInput.cameraShift(entity);
            if (cameraShift != null) {
                poseStack.translate(-cameraShift.x, -cameraShift.y, -cameraShift.z);
            }
            poseStack.translate(offset.x, offset.y, offset.z);
            super.render(entity, yaw, partialTicks, poseStack, buffers, light);
            // The takoyaki is drawn inside the pushed pose so it moves with the shifted body.
            renderTakoyaki(entity, partialTicks, poseStack, buffers, light);
            poseStack.popPose();
        } else {
            super.render(entity, yaw, partialTicks, poseStack, buffers, light);
            renderTakoyaki(entity, partialTicks, poseStack, buffers, light);
        }
        // The badge is drawn after the pop, so it stays at the entity's unshifted position even
        // when seated.
        if (entity instanceof PlayableShipEntity ship) {
            OriginalBadge.render(ship, partialTicks, poseStack, buffers::getBuffer, entityRenderDispatcher);
        }
    }

    /** Draws the takoyaki in entity-local space after vanilla setupRotations and scale. */
    private void renderTakoyaki(T entity, float partialTicks, PoseStack poseStack, MultiBufferSource buffers,
            int light) {
        // The pass is skipped unless this renderer built a takoyaki model and its model is a
        // `ShipMiscModel` that currently wants it drawn.
        if (takoyaki == null || !(this.getModel() instanceof ShipMiscModel misc)
                || !misc.renderTakoyaki()) {
            return;
        }
        float yBody = Mth.rotLerp(partialTicks, entity.yBodyRotO, entity.yBodyRot);
        float yHead = Mth.rotLerp(partialTicks, entity.yHeadRotO, entity.yHeadRot);
        // The head-to-body yaw for the animation is taken from the entity's own body yaw, before
        // any riding adjustment below.
        float relYaw = yHead - yBody;
        // When sitting on a living mount, the body yaw follows the mount, with the head kept
        // within ±85° of it. Beyond 50° (2500 = 50²) the body turns a further 20% toward the head.
        // Example: head 100°, mount 0° gives clamped 85, body 15, then 15 + 17 = 32°.
        if (entity.isPassenger() && entity.getVehicle().shouldRiderSit()
                && entity.getVehicle() instanceof LivingEntity mount) {
            yBody = Mth.rotLerp(partialTicks, mount.yBodyRotO, mount.yBodyRot);
            float clamped = Mth.clamp(Mth.wrapDegrees(yHead - yBody), -85.0F, 85.0F);
            yBody = yHead - clamped;
            if (clamped * clamped > 2500.0F) {
                yBody += clamped * 0.2F;
            }
        }
        float xRot = Mth.lerp(partialTicks, entity.xRotO, entity.getXRot());

        poseStack.pushPose();
        // This reuses the renderer's own rotations, so the takoyaki sits in the same entity-local
        // frame as the body.
        this.setupRotations(entity, poseStack, entity.tickCount + partialTicks, yBody, partialTicks,
                entity.getScale());
        // The takoyaki is placed at a model-supplied height, 0.18 toward the back, scaled to 0.65
        // and tilted 30°, before the usual mob flip.
        poseStack.translate(0.0F, misc.takoyakiY(), -0.18F);
        poseStack.scale(0.65F, 0.65F, 0.65F);
        poseStack.mulPose(Axis.XP.rotationDegrees(-30.0F));
        poseStack.scale(-1.0F, -1.0F, 1.0F); // standard mob-model flip (LivingEntityRenderer.render)
        // The renderer's scale hook is applied after the flip, which keeps the takoyaki sized like
        // the body.
        scale(entity, poseStack, partialTicks);
        // The -1.501 offset matches the standard mob-model offset, so model coordinates line up
        // with the body's.
        poseStack.translate(0.0F, -1.501F, 0.0F);

        this.takoyaki.animate(entity.tickCount, relYaw, xRot);
        // The overlay uses the living-entity overlay with no white flash, so it shows the red hurt
        // tint. The colour argument is opaque white, leaving the texture unchanged.
        takoyaki.renderToBuffer(poseStack, buffers.getBuffer(RenderType.entityTranslucent(TAKOYAKI_TEXTURE)),
                light, LivingEntityRenderer.getOverlayCoords(entity, 0.0F), 0xFFFFFFFF);
        poseStack.popPose();
    }

    /**
     * Draws the Hime-mount rigging at the offsets given by {@link HimeRigging}.
     */
    private static final class RiggingLayer<T extends ShipEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
        private final HimeSeat seat;
        /**
         * This is the baked rigging model. The `rigging` local in `render` is a different value
         * (`HimeRigging`) that shadows this field's name.
         */
        private final EntityModel<? super ShipEntity> rigging;

        RiggingLayer(RenderLayerParent<T, M> parent, HimeSeat seat,
                EntityModel<? super ShipEntity> rigging) {
            super(parent);
            this.seat = seat;
            this.rigging = rigging;
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffers, int light, T entity, float swing,
                float speed, float partialTicks, float ageInTicks, float yaw, float pitch) {
            // Nothing is drawn unless the entity has rigging offsets and is actually seated on a
            // Hime mount.
            HimeRigging rigging = entity.himeRigging();
            if (rigging == null || !entity.seatedOnHimeMount()) {
                return;
            }

            poseStack.pushPose();
            // The rigging is moved up and forward by the entity's rigging offsets, in the parent's
            // already rotated and flipped model space.
            poseStack.translate(0.0F, rigging.up(), rigging.forward());

            // `prepareMobModel` must run before `setupAnim`, matching how living renderers drive
            // their main model.
            this.rigging.prepareMobModel(entity, swing, speed, partialTicks);
            this.rigging.setupAnim(entity, swing, speed, ageInTicks, yaw, pitch);

            VertexConsumer vertices = buffers.getBuffer(
                    this.rigging.renderType(this.seat.texture()));
            // The `v` row picks the hurt tint when `riggingHurt` is true. `u(0)` means no white
            // flash.
            int overlay = OverlayTexture.pack(OverlayTexture.u(0),
                    OverlayTexture.v(riggingHurt(entity)));
            this.rigging.renderToBuffer(poseStack, vertices, light, overlay, 0xFFFFFFFF);
            poseStack.popPose();
        }

        /**
         * Only playable ships can flash the rigging. Any other ship always gets the normal tint.
         */
        private static boolean riggingHurt(ShipEntity princess) {
            return princess instanceof PlayableShipEntity playable && playable.riggingHurtFlash();
        }
    }
}
