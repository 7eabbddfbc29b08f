// Stand-in for the game API: a screen with widgets; clicks and keys go to the widgets, Escape closes it.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    protected final List<Renderable> renderables = new ArrayList<>();
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private GuiEventListener focused;
    private boolean initialized;

    protected Screen(Component title) { this.title = title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (!initialized) {
            init();
        } else {
            rebuildWidgets();
        }
        initialized = true;
    }

    protected void init() {}

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused(null);
        init();
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) renderables.remove(renderable);
        children.remove(listener);
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    public List<? extends GuiEventListener> children() { return children; }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : renderables) renderable.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * This draws nothing in this stub, while the game's screen paints its darkened or blurred
     * backdrop here.
     */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    /** Newer shape of a frame (the host runs it after render): the background, then what the screen adds. */
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : renderables) if (renderable instanceof net.minecraft.client.gui.components.AbstractWidget widget) widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    public void extractBackground(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

    public void tick() {}

    public void removed() {}

    public void added() {}

    public boolean isPauseScreen() { return true; }

    public boolean shouldCloseOnEsc() { return true; }

    public void onClose() { minecraft.setScreen(null); }

    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    @Override public void setFocused(boolean focused) {}

    @Override public boolean isFocused() { return false; }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                setFocused(child);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return focused != null && focused.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (GuiEventListener child : List.copyOf(children)) if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Unlike the game's screen, this stub has no Tab or arrow-key focus navigation, so keys
        // other than Escape go only to the focused widget.
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) { return focused != null && focused.charTyped(codePoint, modifiers); }

    /** Whether shift is held (the sneak key, left shift by default). */
    public static boolean hasShiftDown() { return Minecraft.getInstance().options.keyShift.isDown(); }
}
