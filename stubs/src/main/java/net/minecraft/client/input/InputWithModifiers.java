// Stand-in for the game API (newer shape): an input event that carries the modifier keys held.
package net.minecraft.client.input;

public interface InputWithModifiers {
    int modifiers();
}
