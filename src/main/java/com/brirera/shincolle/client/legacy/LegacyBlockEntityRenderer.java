package com.brirera.shincolle.client.legacy;

import com.brirera.shincolle.utility.LogHelper;
import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Adapter base for legacy tile entity renderers.
 *
 * <p>Implements {@link BlockEntityRenderer}; its render entry extracts a state and submits it,
 * and the submit phase invokes the body-writing {@link #render} method inside an active
 * {@link LegacyRender} session.
 *
 * <p>Render state extraction is minimal: the tile entity and partial tick are
 * stashed in the state, and everything else is read from the tile entity at
 * submit time.</p>
 */
@Environment(EnvType.CLIENT)
public abstract class LegacyBlockEntityRenderer<T extends BlockEntity>
        implements BlockEntityRenderer<T> {

    /**
     * Holds the live tile itself, so render reads tile fields at submit time, not values copied
     * during extraction.
     */
    public static class State extends BlockEntityRenderState {
        public BlockEntity tile;
        public float partialTick;
    }

    public State createRenderState() {
        return new State();
    }

    public void extractRenderState(T tile, State s, float partialTicks) {
        s.tile = tile;
        s.partialTick = partialTicks;
    }

    public void submit(State s, PoseStack poseStack, SubmitNodeCollector node, CameraRenderState cam) {
        // No tile means the state was never extracted for one, so there is nothing to render.
        if (s.tile == null) return;
        // Opened before render, and closed in finally even when render throws, so a session never
        // stays open.
        MultiBufferSource buffers = LegacyRender.beginSubmit(poseStack, node, s.lightCoords,
                OverlayTexture.NO_OVERLAY, null);
        try {
            // Safe under the generic bound, because extractRenderState only stores a T.
            @SuppressWarnings("unchecked") T tile = (T) s.tile;
            render(tile, s.partialTick, poseStack, buffers, s.lightCoords,
                    OverlayTexture.NO_OVERLAY);
        } catch (Exception e) {
            LogHelper.info("EXCEPTION : legacy tile render fail: " + e);
        } finally {
            LegacyRender.endSubmit();
        }
    }

    /** The older pipeline's entry: the state is extracted and drawn as submit does. */
    @Override
    public void render(T tile, float partialTick, PoseStack pose,
            net.minecraft.client.renderer.MultiBufferSource buffers, int light, int overlay) {
        State s = createRenderState();
        extractRenderState(tile, s, partialTick);
        s.lightCoords = light;
        submit(s, pose, LegacyRender.collector(buffers), new CameraRenderState());
    }

    /**
     * Legacy render body.
     *
     * @param tile       the tile being rendered
     * @param partialTick interpolation factor
     * @param pose       current pose stack top — translate/rotate/scale here
     * @param buffers    buffer source of the active {@link LegacyRender} session
     * @param light      packed light coordinates
     * @param overlay    overlay texture (always {@code NO_OVERLAY} here)
     */
    public abstract void render(T tile, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay);
}
