// Stand-in for the game API: screenshots; the stand-in draws nothing, so none is written and the caller is told so.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.File;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public final class Screenshot {
    private Screenshot() {}

    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messageConsumer) {
        messageConsumer.accept(Component.translatable("screenshot.failure", "nothing is drawn: " + name + " not written"));
    }
}
