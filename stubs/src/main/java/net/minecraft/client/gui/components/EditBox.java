// Stand-in for the game API: a one-line text field; typing, Backspace/Delete and the cursor keys edit its value.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean isEditable = true;
    private int cursorPos;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) { this(font, x, y, width, height, null, message); }

    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) setValue(previous.getValue());
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange(value);
    }

    public String getValue() { return value; }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    /**
     * The stub keeps no selection and filters nothing, so the text goes in at the cursor, unlike
     * Minecraft, which first removes any selected text and drops characters not allowed in chat.
     */
    public void insertText(String text) {
        int room = maxLength - value.length();
        String insert = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        String next = value.substring(0, cursorPos) + insert + value.substring(cursorPos);
        value = next;
        cursorPos += insert.length();
        onValueChange(value);
    }

    public void deleteChars(int count) {
        int from = Math.max(0, Math.min(cursorPos, cursorPos + count));
        int to = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        if (from == to) return;
        String next = value.substring(0, from) + value.substring(to);
        value = next;
        cursorPos = from;
        onValueChange(value);
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    public void setCursorPosition(int pos) { cursorPos = Math.max(0, Math.min(value.length(), pos)); }

    /**
     * select is ignored here, unlike Minecraft, which extends the selection when it is true.
     */
    public void moveCursorToStart(boolean select) { cursorPos = 0; }

    public void moveCursorToEnd(boolean select) { cursorPos = value.length(); }

    public boolean canConsumeInput() { return isVisible() && isFocused() && isEditable; }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Modifiers are ignored here, so Ctrl+A, C, V and X, Shift selection and Ctrl word jumps
        // do nothing, unlike Minecraft.
        if (!canConsumeInput()) return false;
        switch (keyCode) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 262 -> setCursorPosition(cursorPos + 1);
            case 263 -> setCursorPosition(cursorPos - 1);
            case 268 -> moveCursorToStart(false);
            case 269 -> moveCursorToEnd(false);
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || codePoint < 32 || codePoint == 127 || codePoint == '\u00a7') return false;
        if (isEditable) insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean inside = visible && mouseX >= getX() && mouseX < getX() + width && mouseY >= getY() && mouseY < getY() + height;
        setFocused(inside);
        // The click is mapped from the start of the value, with no scroll offset, unlike
        // Minecraft, which counts from the first character shown.
        if (inside && button == 0) setCursorPosition(font.plainSubstrByWidth(value, (int) mouseX - getX() - 4).length());
        return inside;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    public void setEditable(boolean editable) { isEditable = editable; }

    public void setHint(Component hint) { this.hint = hint; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }
}
