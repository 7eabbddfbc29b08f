/*
 * Buffers vertex data per render type so it can be submitted later as custom geometry. getBuffer
 * lazily hands out one Mesh per type, kept in first-request order. Callers write through the
 * VertexConsumer chain: addVertex appends a vertex filled with defaults, and the setters overwrite
 * fields of that newest vertex. flush replays copies of the meshes inside submission callbacks,
 * then clears the map and the outline color, so each batch of recording needs its own flush.
 */
package com.brirera.shincolle.client.legacy;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Records vertices per RenderType into its own float/int mesh. On
 * {@link #flush} every non-empty mesh is copied and submitted through the
 * SubmitNodeCollector as custom geometry, optionally followed by an outline pass.
 *
 * <p>Color is stored as a packed ARGB int and replayed via setColor(int).
 */
@Environment(EnvType.CLIENT)
public final class RecordingBuffers implements MultiBufferSource {

    /**
     * Holds only the identity transform, so recorded positions are submitted as they were written;
     * the callbacks ignore the pose they receive.
     */
    private static final PoseStack IDENTITY = new PoseStack();

    /**
     * Insertion order makes submission order match the order in which types were first requested.
     */
    private final Map<RenderType, Mesh> meshes = new LinkedHashMap<>();

    /**
     * Read only in flush, where a nonzero value adds an outline submission per mesh; flush resets
     * it to 0.
     */
    int outlineColor; // 0 = no outline pass; else packed ARGB

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        // Repeated calls with the same type return the same Mesh, so vertices from separate draws
        // accumulate until flush.
        return meshes.computeIfAbsent(type, t -> new Mesh());
    }

    /**
     * A type can map to a Mesh with zero vertices when getBuffer was called but nothing was
     * written, so each count is checked rather than the map size.
     */
    public boolean isEmpty() {
        for (Mesh m : meshes.values()) {
            if (m.count > 0) {
                return false;
            }
        }
        return true;
    }

    /** Submit each mesh, then clear all recorded meshes and the outline color. */
    public void flush(SubmitNodeCollector collector) {
        if (collector != null) {
            for (Map.Entry<RenderType, Mesh> e : meshes.entrySet()) {
                Mesh m = e.getValue();
                if (m.count == 0) {
                    continue;
                }
                // The callbacks capture a copy trimmed to count vertices rather than the live
                // Mesh.
                Mesh copy = m.copy();
                collector.submitCustomGeometry(IDENTITY, e.getKey(), (pose, vc) -> copy.replay(vc));
                // No outline pass when no outline color is set, when the type is itself an outline
                // type, or when its outline Optional is empty.
                RenderType outline = outlineColor != 0 && !e.getKey().isOutline()
                        ? e.getKey().outline().orElse(null) : null;
                if (outline != null) {
                    // Copied to a local because the field is reset to 0 at the end of flush.
                    final int color = outlineColor;
                    collector.submitCustomGeometry(IDENTITY, outline, (pose, vc) -> copy.replayOutline(vc, color));
                }
            }
        }
        // Runs even when collector is null, so a null collector discards everything recorded.
        meshes.clear();
        outlineColor = 0;
    }

    /**
     * Growable mesh that replays into a real VertexConsumer on demand.
     */
    static final class Mesh implements VertexConsumer {
        /**
         * Each vertex takes a fixed slot: vertex v's floats start at v*9 and its ints at v*3.
         */
        private static final int FLOATS_PER_VERTEX = 9; // x,y,z, u,v, nx,ny,nz, lineW
        private static final int INTS_PER_VERTEX = 3;   // argb, overlay, light

        float[] floats = new float[64 * FLOATS_PER_VERTEX];
        int[] ints = new int[64 * INTS_PER_VERTEX];
        int count;
        /**
         * Vertex the setters write to; -1 until the first addVertex, so setters called before then
         * are ignored.
         */
        private int cur = -1;

        Mesh copy() {
            Mesh m = new Mesh();
            // Trims spare capacity: 10 vertices in the initial 64-vertex array give a 90-float
            // array.
            m.floats = Arrays.copyOf(floats, count * FLOATS_PER_VERTEX);
            m.ints = Arrays.copyOf(ints, count * INTS_PER_VERTEX);
            m.count = count;
            return m;
        }

        /** Outline pass: replays the vertices with a single color, no overlay and full brightness. */
        void replayOutline(VertexConsumer vc, int color) {
            // Per-vertex color, overlay and light are replaced, and line width is not replayed.
            for (int v = 0; v < count; v++) {
                int fo = v * FLOATS_PER_VERTEX;
                vc.addVertex(floats[fo], floats[fo + 1], floats[fo + 2]).setColor(color)
                        .setUv(floats[fo + 3], floats[fo + 4]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                        .setNormal(floats[fo + 5], floats[fo + 6], floats[fo + 7]);
            }
        }

        void replay(VertexConsumer vc) {
            for (int v = 0; v < count; v++) {
                int fo = v * FLOATS_PER_VERTEX;
                int io = v * INTS_PER_VERTEX;
                vc.addVertex(floats[fo], floats[fo + 1], floats[fo + 2]).setColor(ints[io])
                        .setUv(floats[fo + 3], floats[fo + 4]).setOverlay(ints[io + 1]).setLight(ints[io + 2])
                        .setNormal(floats[fo + 5], floats[fo + 6], floats[fo + 7]).setLineWidth(floats[fo + 8]);
            }
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Both arrays double together, keeping equal vertex capacity; the 65th vertex needs
            // 585 floats, more than 576, so floats grow to 1152 and ints to 384.
            if ((count + 1) * FLOATS_PER_VERTEX > floats.length) {
                floats = Arrays.copyOf(floats, floats.length * 2);
                ints = Arrays.copyOf(ints, ints.length * 2);
            }
            cur = count++;
            int fo = cur * FLOATS_PER_VERTEX;
            int io = cur * INTS_PER_VERTEX;
            floats[fo] = x;
            floats[fo + 1] = y;
            floats[fo + 2] = z;
            // A vertex with no further setters is opaque white, has no overlay, full-bright light,
            // a +Y normal and line width 1.
            floats[fo + 3] = 0f;
            floats[fo + 4] = 0f;
            floats[fo + 5] = 0f;
            floats[fo + 6] = 1f;
            floats[fo + 7] = 0f;
            floats[fo + 8] = 1f;
            ints[io] = 0xFFFFFFFF;
            ints[io + 1] = OverlayTexture.NO_OVERLAY;
            ints[io + 2] = 0xF000F0;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            if (cur >= 0) {
                // Each channel is masked to 8 bits before packing, so out-of-range values cannot
                // spill into neighbouring channels; red 255, green 128, blue 0, alpha 255 gives
                // 0xFFFF8000.
                ints[cur * INTS_PER_VERTEX] = (alpha & 0xFF) << 24 | (red & 0xFF) << 16
                        | (green & 0xFF) << 8 | (blue & 0xFF);
            }
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            if (cur >= 0) {
                ints[cur * INTS_PER_VERTEX] = argb;
            }
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            if (cur >= 0) {
                floats[cur * FLOATS_PER_VERTEX + 3] = u;
                floats[cur * FLOATS_PER_VERTEX + 4] = v;
            }
            return this;
        }

        public VertexConsumer setUv1(int u, int v) {
            if (cur >= 0) {
                // Writes the overlay slot, u in the low 16 bits and v in the high 16; u=10, v=3
                // gives 0x0003000A.
                ints[cur * INTS_PER_VERTEX + 1] = (u & 0xFFFF) | ((v & 0xFFFF) << 16);
            }
            return this;
        }

        public VertexConsumer setUv2(int u, int v) {
            if (cur >= 0) {
                // Writes the light slot the same way, so u=0xF0, v=0xF0 gives 0xF000F0, the
                // default.
                ints[cur * INTS_PER_VERTEX + 2] = (u & 0xFFFF) | ((v & 0xFFFF) << 16);
            }
            return this;
        }

        /**
         * Ignored, since the Mesh has no slot for this value.
         */
        public VertexConsumer setUv3(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            if (cur >= 0) {
                floats[cur * FLOATS_PER_VERTEX + 5] = x;
                floats[cur * FLOATS_PER_VERTEX + 6] = y;
                floats[cur * FLOATS_PER_VERTEX + 7] = z;
            }
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            if (cur >= 0) {
                floats[cur * FLOATS_PER_VERTEX + 8] = width;
            }
            return this;
        }
    }
}
