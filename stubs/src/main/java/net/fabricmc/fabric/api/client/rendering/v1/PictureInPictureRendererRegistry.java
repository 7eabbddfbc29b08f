// Stand-in for the Fabric API: the renderers of mod picture-in-picture GUI states, made by the client from these factories.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;

public final class PictureInPictureRendererRegistry {
    private static final List<Factory> FACTORIES = new CopyOnWriteArrayList<>();

    private PictureInPictureRendererRegistry() {}

    public static void register(Factory factory) { FACTORIES.add(factory); }

    @FunctionalInterface
    public interface Factory {
        PictureInPictureRenderer<?> create(Context context);
    }

    @FunctionalInterface
    public interface Context {
        Minecraft minecraft();
    }
}
