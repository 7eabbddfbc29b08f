// Stand-in for the game API: the built-in vertex layouts.
package com.mojang.blaze3d.vertex;

/**
 * Made from a name only, not from vertex elements.
 */
public final class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat("BLOCK");
    public static final VertexFormat NEW_ENTITY = new VertexFormat("NEW_ENTITY");
    public static final VertexFormat PARTICLE = new VertexFormat("PARTICLE");
    public static final VertexFormat POSITION_COLOR = new VertexFormat("POSITION_COLOR");
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("POSITION_TEX_COLOR");

    private DefaultVertexFormat() {}
}
