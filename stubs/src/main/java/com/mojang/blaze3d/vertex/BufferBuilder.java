// Stand-in for the game API: a vertex buffer being filled; it counts vertices and draws nothing.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }

    @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }

    @Override public VertexConsumer setUv(float u, float v) { return this; }

    @Override public VertexConsumer setUv1(int u, int v) { return this; }

    @Override public VertexConsumer setUv2(int u, int v) { return this; }

    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }

    /** The filled mesh, or null when no vertex was added. */
    public MeshData build() { return vertices == 0 ? null : new MeshData(mode, format, vertices); }

    public MeshData buildOrThrow() {
        MeshData data = build();
        if (data == null) throw new IllegalStateException("BufferBuilder was empty");
        return data;
    }
}
