// Stand-in for the game API: the single "no value" value.
package net.minecraft.util;

public enum Unit { INSTANCE }
