// Stand-in for the game API: a multi-line text area; typed characters, Enter and Backspace edit its value.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;
    private Consumer<String> valueListener = s -> {};

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public void setCharacterLimit(int limit) { characterLimit = limit; }

    public void setValueListener(Consumer<String> listener) { valueListener = listener; }

    public void setValue(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        valueListener.accept(value);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // DEL and the section sign pass this check, unlike Minecraft, which accepts only
        // characters allowed in chat.
        if (!visible || !isFocused() || codePoint < 32 || value.length() >= characterLimit) return false;
        // With no cursor in this stub, typing always appends at the end and Backspace always
        // removes the last character, unlike Minecraft, which edits at the cursor.
        setValue(value + codePoint);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused()) return false;
        if (keyCode == 257 || keyCode == 335) {
            if (value.length() < characterLimit) setValue(value + "\n");
            return true;
        }
        if (keyCode == 259 && !value.isEmpty()) {
            setValue(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
}
