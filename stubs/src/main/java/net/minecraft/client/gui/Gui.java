// Stand-in for the game API: the in-game HUD; through the mod's GuiExt it reaches the open screen.
package net.minecraft.client.gui;

public class Gui implements com.brirera.shincolle.compat.inject.GuiExt {
    /** Newer shape: the HUD's hidden flag, the options' hideGui. */
    public final Hud hud = new Hud();

    public static class Hud {
        public boolean isHidden() { return net.minecraft.client.Minecraft.getInstance().options.hideGui; }

        public void toggle() { net.minecraft.client.Minecraft.getInstance().options.hideGui ^= true; }
    }
}
