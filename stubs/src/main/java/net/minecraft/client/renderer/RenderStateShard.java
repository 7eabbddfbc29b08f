// Stand-in for the game API: one named piece of render state (shader, blending, culling...); setting it does nothing.
package net.minecraft.client.renderer;

import java.util.OptionalDouble;

public abstract class RenderStateShard {
    protected final String name;

    protected static final ShaderStateShard POSITION_COLOR_SHADER = new ShaderStateShard(GameRenderer::getPositionColorShader);
    protected static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency");
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
    protected static final CullStateShard NO_CULL = new CullStateShard(false);
    protected static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=", 515);
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);

    /**
     * The setup and clear actions are dropped, unlike the game, which keeps them and runs them
     * when the shard is applied and cleared.
     */
    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }

    protected static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(java.util.function.Supplier<ShaderInstance> shader) { super("shader", () -> {}, () -> {}); }
    }

    protected static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) { super(name, () -> {}, () -> {}); }
    }

    protected static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) { super("cull", () -> {}, () -> {}); }
    }

    protected static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String function, int functionId) { super("depth_test", () -> {}, () -> {}); }
    }

    protected static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean color, boolean depth) { super("write_mask", () -> {}, () -> {}); }
    }

    protected static class LineStateShard extends RenderStateShard {
        public LineStateShard(OptionalDouble width) { super("line_width", () -> {}, () -> {}); }
    }
}
