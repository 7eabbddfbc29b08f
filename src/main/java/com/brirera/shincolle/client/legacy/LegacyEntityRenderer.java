package com.brirera.shincolle.client.legacy;

import com.brirera.shincolle.utility.LogHelper;
import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

/**
 * Generic legacy entity renderer.
 *
 * <p>Captures the entity and its interpolated rotations into a {@link LegacyRenderState}
 * and, during submit() (run by the older render entry), calls the legacy {@link #render} body inside a
 * {@link LegacyRender} submit section. Per-type renderers override {@link #render}.
 */
@Environment(EnvType.CLIENT)
public abstract class LegacyEntityRenderer<E extends Entity> extends EntityRenderer<E> {

    /** 1.7 shadowSize. */
    protected float shadowRadius;
    // refreshed from the camera state in submit() for camera-facing models
    private Quaternionf cameraOrientation = new Quaternionf();
    /** The state being submitted this frame; null outside submit. */
    protected LegacyRenderState state;

    protected LegacyEntityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    protected float getShadowRadius(LegacyRenderState s) {
        return shadowRadius;
    }

    /** Camera rotation — for billboarding particles and the like. */
    protected Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    /**
     * Override point — the texture for this entity, else null.
     */
    public Identifier getTextureLocation(E entity) {
        return null;
    }

    @Override
    public LegacyRenderState createRenderState() {
        return new LegacyRenderState();
    }

    public void extractRenderState(E entity, LegacyRenderState s, float partialTicks) {
        super.extractRenderState(entity, s, partialTicks);
        // capture the raw entity + interpolation factor for the legacy render body
        s.entity = entity;
        s.partialTick = partialTicks;
        // interpolated yaw; for living entities also body yaw, head yaw relative to the body, and pitch
        s.entityYaw = Mth.lerp(partialTicks, entity.yRotO, entity.getYRot());
        // For non-living entities bodyRot, yRot and xRot are left untouched.
        if (entity instanceof LivingEntity le) {
            s.bodyRot = Mth.rotLerp(partialTicks, le.yBodyRotO, le.yBodyRot);
            // Head yaw is stored relative to the body: head 10 and body 350 give wrapDegrees(-340)
            // = 20.
            s.yRot = Mth.wrapDegrees(Mth.rotLerp(partialTicks, le.yHeadRotO, le.yHeadRot) - s.bodyRot);
            s.xRot = le.getXRot(partialTicks);
        }
    }

    public void submit(LegacyRenderState s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // Guard: if extract didn't fill the raw entity, nothing to draw
        if (s.entity == null) return;
        // Stored before render so cameraOrientation() calls inside render see this frame's camera.
        cameraOrientation = camera.orientation;
        // endSubmit in finally always closes this section, even when render throws.
        MultiBufferSource buffers = LegacyRender.beginSubmit(pose, collector, s.lightCoords,
                OverlayTexture.NO_OVERLAY, null);
        LegacyRender.outline(s.outlineColor);
        try {
            // state is non-null only while render runs.
            state = s;
            // The cast holds because extractRenderState stores the entity this renderer was
            // handed.
            render((E) s.entity, s.entityYaw, s.partialTick, pose, buffers, s.lightCoords);
        } catch (Exception e) {
            // a failing per-type render body loses only this entity's draw
            LogHelper.info("EXCEPTION : legacy render fail: " + e);
        } finally {
            state = null;
            LegacyRender.endSubmit();
        }
    }

    /** The older pipeline's entry: the state is extracted and drawn as submit does, then the name tag. */
    @Override
    public void render(E entity, float yaw, float partialTicks, PoseStack pose,
                       net.minecraft.client.renderer.MultiBufferSource buffers, int light) {
        LegacyRenderState s = createRenderState();
        extractRenderState(entity, s, partialTicks);
        s.lightCoords = light;
        CameraRenderState camera = new CameraRenderState();
        camera.orientation.set(entityRenderDispatcher.cameraOrientation());
        submit(s, pose, LegacyRender.collector(buffers), camera);
        super.render(entity, yaw, partialTicks, pose, buffers, light);
    }

    /**
     * Legacy draw body. Draws nothing by default; per-type renderers override it.
     */
    public void render(E entity, float yaw, float partialTicks, PoseStack pose,
                       MultiBufferSource buffers, int light) {
    }

}
