/*
 * Draws entities requested by legacy GUI code through a picture-in-picture pass. submit packages
 * the collected draws into one state covering the whole GUI, clipped by the caller's current
 * scissor; the registered renderer later receives that state in renderToTexture. There it sets
 * entity-in-UI lighting, shifts the origin and flips depth, then applies each draw's captured
 * matrix and submits its entity state through the dispatcher, skipping any draw that throws.
 */
package com.brirera.shincolle.client.legacy;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.jspecify.annotations.Nullable;

/**
 * Picture-in-picture renderer for entities drawn from legacy GUI code: the collected
 * {@link LegacyRender.GuiEntityDraw}s are submitted through the {@link EntityRenderDispatcher}.
 */
@Environment(EnvType.CLIENT)
public class LegacyGuiEntityRenderer extends PictureInPictureRenderer<LegacyGuiEntityRenderer.State> {

    private final EntityRenderDispatcher dispatcher;

    /**
     * @param draws {@code (matrix, state)} pairs captured at the legacy call site
     */
    public record State(List<LegacyRender.GuiEntityDraw> draws, int x0, int y0, int x1, int y1,
                        @Nullable ScreenRectangle scissorArea,
                        @Nullable ScreenRectangle bounds) implements PictureInPictureRenderState {
        /**
         * Fixed at 1, so no extra scaling is requested for the texture.
         */
        @Override
        public float scale() {
            return 1F;
        }
    }

    public LegacyGuiEntityRenderer(EntityRenderDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /** Registers this renderer. */
    public static void register() {
        // Each created renderer takes its dispatcher from the context's Minecraft instance.
        PictureInPictureRendererRegistry.register(
                ctx -> new LegacyGuiEntityRenderer(ctx.minecraft().getEntityRenderDispatcher()));
    }

    /** Submits the entity draws as one full-screen picture-in-picture state. */
    static void submit(GuiGraphics g, List<LegacyRender.GuiEntityDraw> draws) {
        GuiGraphicsExtractor ex = g.extractor();
        int w = ex.guiWidth();
        int h = ex.guiHeight();
        // The innermost active scissor, which may be null; it also clips the state's bounds so the
        // entities respect the caller's clipping.
        ScreenRectangle scissor = ex.scissorStack.peek();
        // The state spans the whole GUI from (0, 0) to (w, h), so all draws collected for this
        // call share one texture.
        ex.guiRenderState.addPicturesInPictureState(new State(draws, 0, 0, w, h, scissor,
                PictureInPictureRenderState.getBounds(0, 0, w, h, scissor)));
    }

    @Override
    public Class<State> getRenderStateClass() {
        return State.class;
    }

    @Override
    protected float getTranslateY(int height, int guiScale) {
        // Returning 0 requests no vertical shift; the only offset is applied in renderToTexture.
        return 0F;
    }

    @Override
    protected void renderToTexture(State state, PoseStack poseStack, SubmitNodeCollector collector) {
        Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
        // For the full-screen state x0 = 0 and x1 = w, so with w = 320 the pose moves by -160
        // horizontally and 0 vertically.
        poseStack.translate(-(state.x1() - state.x0()) / 2F - state.x0(), -state.y0(), 0F);
        // Flips the z axis for the captured matrices.
        poseStack.scale(1F, 1F, -1F);
        // One default camera serves every draw; with positions 0, 0, 0 each entity is placed only
        // by its captured matrix.
        CameraRenderState camera = new CameraRenderState();
        for (LegacyRender.GuiEntityDraw d : state.draws()) {
            poseStack.pushPose();
            // Push and pop per draw keep each captured matrix from stacking onto the next one.
            poseStack.mulPose(d.matrix());
            try {
                dispatcher.submit(d.state(), camera, 0D, 0D, 0D, poseStack, collector);
            } catch (final Exception e) {
                // a failing entity draw is skipped
            }
            poseStack.popPose();
        }
    }

    @Override
    protected String getTextureLabel() {
        return "shincolle legacy entities";
    }
}
