package com.brirera.shincolle.compat.inject;

/**
 * The open screen, reached through the in-game gui ({@code mc.gui.screen()}); it is the client's
 * current screen.
 */
public interface GuiExt {

    default net.minecraft.client.gui.screens.Screen screen() { return net.minecraft.client.Minecraft.getInstance().screen; }

    default void setScreen(net.minecraft.client.gui.screens.Screen screen) { net.minecraft.client.Minecraft.getInstance().setScreen(screen); }
}
