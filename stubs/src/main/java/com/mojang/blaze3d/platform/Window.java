// Stand-in for the game API: the game window, holding its GUI-scaled size and the keys held down in it (GLFW's key state).
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Window {
    private final int guiScaledWidth;
    private final int guiScaledHeight;
    final Set<Integer> heldKeys = ConcurrentHashMap.newKeySet();

    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    /** The framebuffer size (the stand-in's GUI scale is 1). */
    public int getWidth() { return guiScaledWidth; }

    public int getHeight() { return guiScaledHeight; }

    public int getGuiScaledHeight() { return guiScaledHeight; }

    /** The host's part: a keyboard key (GLFW code) went down or up in this window. */
    public void setKeyDown(int key, boolean down) {
        if (down) heldKeys.add(key);
        else heldKeys.remove(key);
    }
}
