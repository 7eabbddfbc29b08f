// Stand-in for the game API: the mouse (the stand-in has no mouse input).
package net.minecraft.client;

public class MouseHandler {}
