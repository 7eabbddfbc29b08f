// Stand-in for the game API: the in-game HUD; through the mod's GuiExt it reaches the open screen.
package net.minecraft.client.gui;

public class Gui implements com.brirera.shincolle.compat.inject.GuiExt {}
