// Stand-in for the game API (newer shape): draws one kind of picture-in-picture state into a texture (drawing does nothing).
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> implements AutoCloseable {
    public abstract Class<T> getRenderStateClass();

    protected float getTranslateY(int height, int guiScale) { return height / 2.0F; }

    protected abstract void renderToTexture(T state, PoseStack poseStack, SubmitNodeCollector collector);

    protected abstract String getTextureLabel();

    @Override public void close() {}
}
