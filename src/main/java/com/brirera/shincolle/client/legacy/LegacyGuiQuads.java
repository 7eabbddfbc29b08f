/*
 * Builds a GUI element from parallel arrays: two floats of position and two of UV per vertex, plus
 * one packed colour per vertex. The factory picks the textured or plain GUI pipeline depending on
 * whether a texture id is given. It derives an integer bounding rectangle from the positions and
 * clips it to the scissor. buildVertices then replays the arrays into a vertex consumer.
 */
package com.brirera.shincolle.client.legacy;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** A freestanding GUI element of quads with per-vertex colours and optional texture. */
@Environment(EnvType.CLIENT)
public record LegacyGuiQuads(RenderPipeline pipeline, TextureSetup textureSetup, float[] xy,
                             float[] uv, int[] color, @Nullable ScreenRectangle scissorArea,
                             @Nullable ScreenRectangle bounds)
        implements GuiElementRenderState {

    public static LegacyGuiQuads of(@Nullable Identifier texture, float[] xy, float[] uv,
                                    int[] color, @Nullable ScreenRectangle scissor) {
        RenderPipeline pipeline;
        TextureSetup setup;
        if (texture != null) {
            // The texture is resolved through the running client's texture manager.
            AbstractTexture t = Minecraft.getInstance().getTextureManager().getTexture(texture);
            pipeline = RenderPipelines.GUI_TEXTURED;
            setup = TextureSetup.singleTexture(t.getTextureView(), t.getSampler());
        } else {
            pipeline = RenderPipelines.GUI;
            setup = TextureSetup.noTexture();
        }

        // Extremes start inverted, so the first vertex sets all four.
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        // The i + 1 bound ignores a trailing odd element.
        for (int i = 0; i + 1 < xy.length; i += 2) {
            x0 = Math.min(x0, xy[i]); x1 = Math.max(x1, xy[i]);
            y0 = Math.min(y0, xy[i + 1]); y1 = Math.max(y1, xy[i + 1]);
        }
        // Floor the origin and add one to the ceiled span, so partial pixels are covered, for
        // example xy {0.5, 2.2, 10.3, 7.9} gives (0, 2, 11, 7); each side is at least 1.
        ScreenRectangle b = new ScreenRectangle((int) Math.floor(x0), (int) Math.floor(y0),
                Math.max(1, (int) Math.ceil(x1 - x0) + 1), Math.max(1, (int) Math.ceil(y1 - y0) + 1));
        if (scissor != null) b = scissor.intersection(b);
        return new LegacyGuiQuads(pipeline, setup, xy, uv, color, scissor, b);
    }

    /** Emit each vertex in colour order: position, optional UV, colour. */
    public void buildVertices(VertexConsumer vc) {
        boolean tex = uv != null;
        // color.length sets the vertex count, so xy (and uv when present) needs twice that many
        // entries.
        for (int v = 0; v < color.length; v++) {
            vc.addVertex(xy[v * 2], xy[v * 2 + 1], 0f);
            if (tex) vc.setUv(uv[v * 2], uv[v * 2 + 1]);
            vc.setColor(color[v]);
        }
    }
}
