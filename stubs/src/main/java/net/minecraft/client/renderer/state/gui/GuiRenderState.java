// Stand-in for the game API (newer shape): what a GUI frame draws, collected in order (drawing does nothing).
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiRenderState {
    public final List<GuiElementRenderState> elements = new ArrayList<>();
    public final List<Object> picturesInPicture = new ArrayList<>();

    public void addGuiElement(GuiElementRenderState element) { elements.add(element); }

    public void addPicturesInPictureState(Object state) { picturesInPicture.add(state); }
}
