// Stand-in for the game API: a built mesh (mode, format, vertex count); drawing it does nothing.
package com.mojang.blaze3d.vertex;

public record MeshData(VertexFormat.Mode mode, VertexFormat format, int vertexCount) implements AutoCloseable {
    @Override public void close() {}
}
