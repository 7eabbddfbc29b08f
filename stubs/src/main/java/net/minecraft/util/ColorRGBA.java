// Stand-in for the game API: a packed RGBA colour.
package net.minecraft.util;

public record ColorRGBA(int rgba) {}
