// Stand-in for the game API (newer shape): a mouse button pressed or released at a screen position.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) implements InputWithModifiers {
    public int button() { return buttonInfo.button(); }

    public int modifiers() { return buttonInfo.modifiers(); }
}
