// Stand-in for the game API: something on a screen that takes mouse and key input.
package net.minecraft.client.gui.components.events;

/**
 * Every input call defaults to false, meaning not handled; each event-record form unpacks its
 * fields into the older form.
 */
public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }

    default boolean mouseReleased(double mouseX, double mouseY, int button) { return false; }

    default boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }

    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

    default boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }

    default boolean charTyped(char codePoint, int modifiers) { return false; }

    default boolean isMouseOver(double mouseX, double mouseY) { return false; }

    /** Newer shapes of the input calls: each runs the older one. */
    default boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) { return mouseClicked(event.x(), event.y(), event.button()); }

    default boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent event) { return mouseReleased(event.x(), event.y(), event.button()); }

    default boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent event, double dragX, double dragY) { return mouseDragged(event.x(), event.y(), event.button(), dragX, dragY); }

    default boolean keyPressed(net.minecraft.client.input.KeyEvent event) { return keyPressed(event.key(), event.scancode(), event.modifiers()); }

    /**
     * The code point is narrowed to a char here, so one above U+FFFF loses its high bits.
     */
    default boolean charTyped(net.minecraft.client.input.CharacterEvent event) { return charTyped((char) event.codepoint(), event.modifiers()); }

    void setFocused(boolean focused);

    boolean isFocused();
}
