/*
 * Draws a living entity through a LegacyEntityModel's legacy model rather than vanilla model
 * parts. Extraction stores the live entity, partial tick, interpolated yaw and overlay on a
 * LegacyRenderState. submit opens a LegacyRender SUBMIT session, runs the body and layers inside
 * it, and closes it so the recorded geometry flushes into the collector. Leashes and the name tag
 * go straight to the collector afterwards. The older entry point builds its own state and reuses
 * submit through a collector that wraps the given buffers.
 */
package com.brirera.shincolle.client.legacy;

import com.brirera.shincolle.entity.BasicEntityShipHostile;
import com.brirera.shincolle.utility.LogHelper;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Standalone (non-{@code RenderLiving}) living renderer over {@link LegacyEntityModel}.
 * Emits entities into the recording {@link LegacyRender} batch.
 */
@Environment(EnvType.CLIENT)
public abstract class LegacyLivingRenderer<T extends LivingEntity>
        extends LivingEntityRenderer<T, LegacyEntityModel<T>> {

    /** Legacy render layers, drawn after the body in {@link #renderLiving}. */
    protected final List<Layer<T>> legacyLayers = new ArrayList<>();

    /**
     * A fresh wrapper model per renderer; renderLiving draws its legacy field and skips the body
     * when that is null.
     */
    public LegacyLivingRenderer(EntityRendererProvider.Context ctx, float shadowRadius) {
        super(ctx, new LegacyEntityModel<>(), shadowRadius);
    }

    /**
     * Layers draw in insertion order after the body.
     */
    protected void addLayer(Layer<T> layer) {
        this.legacyLayers.add(layer);
    }

    @Override
    public LegacyRenderState createRenderState() {
        return new LegacyRenderState();
    }

    public void extractRenderState(T entity, LegacyRenderState s, float partialTicks) {
        super.extractRenderState(entity, s, partialTicks);

        // hostile ships render their world level after their display name.
        if (s.nameTag != null && entity instanceof BasicEntityShipHostile h && h.worldLevel() > 0) {
            // Appends to a copy, so the vanilla name component stays unchanged; level 5 appends a
            // grey tag with argument 5.
            s.nameTag = s.nameTag.copy().append(Component.translatable(
                    "gui.shincolle:level.tag", h.worldLevel()).withStyle(ChatFormatting.GRAY));
        }

        // submit draws nothing without this reference, and the body pass casts it back to T.
        s.entity = entity;
        s.partialTick = partialTicks;
        // Example: yRotO 10, yaw 20, partial 0.25 gives 12.5.
        s.entityYaw = Mth.lerp(partialTicks, entity.yRotO, entity.getYRot());
        // White-flash progress is 0 here, so only the hurt/death tint varies.
        s.overlay = overlayCoords(entity, 0.0F);
    }

    @Override
    protected boolean shouldShowName(T entity) {
        // Because && binds tighter than ||, a name shows if super allows it and either the entity
        // always shows its name, or it has a custom name and is under the crosshair.
        return super.shouldShowName(entity)
                && (entity.shouldShowName() || entity.hasCustomName()
                && entity == entityRenderDispatcher.crosshairPickEntity);
    }

    @Override
    public abstract Identifier getTextureLocation(T entity);

    public void submit(LegacyRenderState s, PoseStack pose, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        if (s.entity == null) return;

        // Light and overlay come from the extracted state; the returned recorder collects
        // everything render and the layers emit.
        MultiBufferSource buffers = LegacyRender.beginSubmit(pose, collector,
                s.lightCoords, s.overlay, null);
        // Set after beginSubmit so it lands on this session's recorder.
        LegacyRender.outline(s.outlineColor);
        try {
            render(s, (T) (LivingEntity) s.entity, pose, buffers);
        } catch (Exception e) {
            // log and keep the renderer running.
            LogHelper.info("EXCEPTION : legacy render fail: " + e);
        } finally {
            // Always closes the session, so the saved session stack stays balanced even after a
            // failed draw.
            LegacyRender.endSubmit();
        }

        // leashes and the name tag are submitted outside the legacy batch.
        if (s.leashStates != null) {
            for (EntityRenderState.LeashState leash : s.leashStates) {
                collector.submitLeash(pose, leash);
            }
        }
        submitNameDisplay(s, pose, collector, camera);
    }

    /** The older pipeline's entry: the state is extracted and drawn as submit does. */
    @Override
    public void render(T entity, float yaw, float partialTick, PoseStack pose,
                       net.minecraft.client.renderer.MultiBufferSource buffers, int light) {
        LegacyRenderState s = createRenderState();
        extractRenderState(entity, s, partialTick);
        // Light comes from the caller here rather than from extraction.
        s.lightCoords = light;
        submit(s, pose, LegacyRender.collector(buffers), new CameraRenderState());
    }

    /** Emit the living body, then the legacy layers, inside the recording batch. */
    protected void render(LegacyRenderState s, T entity, PoseStack pose, MultiBufferSource buffers) {
        renderLiving(s, entity, pose, buffers);
    }

    /** Body pass: living animations, rotation angles and model render, then the layers. */
    @SuppressWarnings({"deprecation", "unchecked"})
    protected void renderLiving(LegacyRenderState s, T entity, PoseStack pose, MultiBufferSource buffers) {
        float pt = s.partialTick;
        // Pushed before the try and popped in finally, so a throwing model or layer leaves the
        // pose stack balanced.
        pose.pushPose();
        try {

        float bodyRot = s.bodyRot;
        float netHeadYaw = s.yRot;
        float headPitch = s.xRot;
        float ageInTicks = s.ageInTicks;

        this.setupRotations(entity, pose, ageInTicks, bodyRot, pt);
        // Flips X and Y into legacy model space; with the 0.0625 unit scale below, 24 model units
        // equal 1.5 blocks, matching the shift.
        pose.scale(-1.0F, -1.0F, 1.0F);
        // Subclass scaling runs after the flip, so it applies in model space.
        this.scale(entity, pose, pt);
        pose.translate(0.0F, -1.501F, 0.0F);

        float limbSwingAmount = Math.min(s.walkAnimationSpeed, 1.0F);
        float limbSwing = s.walkAnimationPos;
        // Babies move through the limb cycle three times as fast, for example position 2 becomes
        // 6.
        if (s.isBaby) limbSwing *= 3.0F;

        ModelBase legacy = this.model.legacy;
        if (legacy != null) {
            // These fields must be set before the animation and angle calls read them.
            legacy.swingProgress = entity.getSwingAnimation(pt);
            legacy.isRiding = entity.isPassenger() && entity.getVehicle() != null;
            legacy.isChild = s.isBaby;

            // living animations are set before the rotation angles.
            legacy.setLivingAnimations(entity, limbSwing, limbSwingAmount, pt);

            boolean visible = !s.isInvisible;
            // Visible draws normally, invisible but seen by this player draws at 0.15 alpha, and
            // invisible to the player skips the body while layers still run.
            boolean translucent = !visible && !s.isInvisibleToPlayer;
            if (visible || translucent) {
                // the model draw runs in its own buffered session on the shared recorder.
                LegacyRender.beginBuffered(pose, buffers, s.lightCoords, s.overlay,
                        this.getTextureLocation(entity));
                try {
                    if (translucent) {
                        GlStateManager.enableBlend();
                        GlStateManager.color(1.0F, 1.0F, 1.0F, 0.15F);
                    }
                    // Angles follow the living animations, so they can override the poses those
                    // set.
                    legacy.setRotationAngles(limbSwing, limbSwingAmount, ageInTicks,
                            netHeadYaw, headPitch, 0.0625F, entity);
                    legacy.render(entity, limbSwing, limbSwingAmount, ageInTicks,
                            netHeadYaw, headPitch, 0.0625F);
                } finally {
                    LegacyRender.endBuffered();
                }
            }
        }

        // Spectators get the body but no layers.
        if (!entity.isSpectator()) {
            for (Layer<T> layer : this.legacyLayers) {
                layer.render(pose, buffers, s.lightCoords, entity, limbSwing, limbSwingAmount,
                        pt, ageInTicks, netHeadYaw, headPitch);
            }
        }

        } finally {
            pose.popPose();
        }
    }

    /** Body yaw and death flip. */
    protected void setupRotations(T entity, PoseStack pose, float ageInTicks, float bodyRot, float partialTicks) {
        // Example: body yaw 90 gives a 90 degree Y rotation.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - bodyRot));
        if (entity.deathTime > 0) {
            // Grows with the square root of death progress and caps at 1; deathTime 11 at partial
            // 0 gives sqrt(0.8) ≈ 0.89, so the full flip comes after about 13.5 ticks.
            float f = ((float) entity.deathTime + partialTicks - 1.0F) / 20.0F * 1.6F;
            f = Mth.sqrt(f);
            if (f > 1.0F) f = 1.0F;
            pose.mulPose(Axis.ZP.rotationDegrees(f * this.getFlipDegrees(entity)));
        }
    }

    /** Per-class death-flip angle (degrees); default 90. */
    protected float getFlipDegrees(T entity) {
        return 90.0F;
    }

    protected void scale(T entity, PoseStack pose, float partialTick) {}

    /**
     * White-flash progress packed with the red hurt/death tint.
     */
    public static int overlayCoords(LivingEntity e, float whiteOverlay) {
        // The tint flag is true while hurt or dying, selecting the red overlay row.
        return OverlayTexture.pack(OverlayTexture.u(whiteOverlay), OverlayTexture.v(e.hurtTime > 0 || e.deathTime > 0));
    }

    /** Legacy render layer, drawn after the body. */
    public interface Layer<T extends LivingEntity> {
        void render(PoseStack pose, MultiBufferSource buffers, int lightCoords, T entity,
                    float limbSwing, float limbSwingAmount, float partialTick,
                    float ageInTicks, float netHeadYaw, float headPitch);
    }
}
