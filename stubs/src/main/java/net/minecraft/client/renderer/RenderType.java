// Stand-in for the game API: a named way of drawing (format, mode, state); the stand-in keeps the name and texture.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

public class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final ResourceLocation texture;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, ResourceLocation texture) {
        // Setup and clear are empty here, so applying this type changes no GPU state; the game's
        // types apply their state shards.
        super(name, () -> {}, () -> {});
        this.format = format;
        this.mode = mode;
        this.texture = texture;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        // Drops the buffer size, the flags and the composite state, and leaves the texture null;
        // the game's type keeps them.
        return new RenderType(name, format, mode, null);
    }

    private static RenderType entity(String name, ResourceLocation texture) {
        return new RenderType(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType entityCutout(ResourceLocation texture) { return entity("entity_cutout", texture); }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return entity("entity_cutout_no_cull", texture); }

    public static RenderType entityTranslucent(ResourceLocation texture) { return entity("entity_translucent", texture); }

    public static RenderType cutout() { return new RenderType("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, null); }

    public VertexFormat format() { return format; }

    public VertexFormat.Mode mode() { return mode; }

    /** The texture this type draws with, or null. */
    public ResourceLocation texture() { return texture; }

    public static final class CompositeState {
        private final List<RenderStateShard> states;

        private CompositeState(List<RenderStateShard> states) { this.states = states; }

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            private final List<RenderStateShard> states = new ArrayList<>();

            /**
             * Each setter appends, so a repeated setter keeps both shards; the game's builder
             * holds one slot per kind, and a later call replaces it.
             */
            private Builder add(RenderStateShard shard) { states.add(shard); return this; }

            public Builder setShaderState(RenderStateShard shard) { return add(shard); }

            public Builder setTransparencyState(RenderStateShard shard) { return add(shard); }

            public Builder setCullState(RenderStateShard shard) { return add(shard); }

            public Builder setDepthTestState(RenderStateShard shard) { return add(shard); }

            public Builder setWriteMaskState(RenderStateShard shard) { return add(shard); }

            public Builder setLineState(RenderStateShard shard) { return add(shard); }

            public CompositeState createCompositeState(boolean outline) { return new CompositeState(List.copyOf(states)); }
        }
    }
}
