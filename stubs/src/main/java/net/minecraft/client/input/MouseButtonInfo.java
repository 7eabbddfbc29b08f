// Stand-in for the game API (newer shape): which mouse button, with which modifier keys held.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {}
