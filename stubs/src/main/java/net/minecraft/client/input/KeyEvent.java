// Stand-in for the game API (newer shape): a key pressed or released.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {}
