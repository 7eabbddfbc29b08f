// Stand-in for the game API (newer shape): a character typed.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) implements InputWithModifiers {
    public CharacterEvent(int codepoint) { this(codepoint, 0); }
}
