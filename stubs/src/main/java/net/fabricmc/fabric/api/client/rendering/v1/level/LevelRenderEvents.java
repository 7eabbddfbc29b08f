// Stand-in for the Fabric API: callbacks while a frame of the level is drawn (fired by the host each frame).
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public final class LevelRenderEvents {
    public static final Event<CollectSubmits> COLLECT_SUBMITS = new Event<>(listeners -> context -> {
        for (CollectSubmits listener : listeners) listener.collectSubmits(context);
    });

    private LevelRenderEvents() {}

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }

    /** What a listener may read and submit to while the level is drawn. */
    public record LevelRenderContext(LevelRenderState levelState, PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {}
}
