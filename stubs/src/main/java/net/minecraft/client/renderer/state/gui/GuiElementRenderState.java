// Stand-in for the game API (newer shape): one element a GUI frame draws, collected before drawing.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import org.jetbrains.annotations.Nullable;

public interface GuiElementRenderState {
    @Nullable ScreenRectangle bounds();
}
