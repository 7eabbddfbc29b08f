// Stand-in for the game API (newer shape): collects what a frame submits for drawing (drawing does nothing).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface SubmitNodeCollector {
    /** A collector that keeps nothing. */
    SubmitNodeCollector DISCARDING = new SubmitNodeCollector() {};

    /** Geometry written by the renderer into the buffer of the render type when the frame is drawn. */
    default void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {}

    default void submitLeash(PoseStack pose, EntityRenderState.LeashState leash) {}

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
