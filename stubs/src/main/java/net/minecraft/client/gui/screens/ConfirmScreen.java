// Stand-in for the game API: a yes/no question; the answer goes to the callback.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.CommonComponents;

public class ConfirmScreen extends Screen {
    protected final Consumer<Boolean> callback;
    /**
     * The message is kept but never drawn in this stub, unlike the game's confirm screen, which
     * shows it under the title.
     */
    private final Component message;
    protected final Component yesButton;
    protected final Component noButton;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message) { this(callback, title, message, CommonComponents.GUI_YES, CommonComponents.GUI_NO); }

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yesButton, Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(yesButton, b -> callback.accept(true)).bounds(width / 2 - 155, height / 6 + 96, 150, 20).build());
        addRenderableWidget(Button.builder(noButton, b -> callback.accept(false)).bounds(width / 2 + 5, height / 6 + 96, 150, 20).build());
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            callback.accept(false);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
