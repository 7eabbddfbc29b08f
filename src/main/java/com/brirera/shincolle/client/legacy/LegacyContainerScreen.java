/*
 * Bridges the legacy screen API onto a modern container screen, turning the current event
 * callbacks into the int-based polled methods legacy subclasses override and call. Lifecycle hooks
 * (init, tick, close) forward to initGui, updateScreen and onGuiClosed after the vanilla work.
 * Each render pass builds a GuiGraphics wrapper, opens a LegacyRender GUI section, runs the legacy
 * draw method and closes the section even on failure. Real click and release events are stored so
 * that, when legacy code calls back into the int methods, vanilla still receives the original
 * event.
 */
package com.brirera.shincolle.client.legacy;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Legacy 1.7-era container screen scaffold.
 *
 * <p>Overrides the polled-input methods the migrated code calls
 * ({@link #mouseClicked}/{@link #keyTyped}) and routes the modern event
 * callbacks through them; draw methods operate on the current
 * {@link LegacyRender#gui() GUI section} without a matrix stack.
 */
public abstract class LegacyContainerScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    protected float zLevel;
    /**
     * Default 176x166 panel size; init() centres the panel with these values and
     * hasClickedOutside() hit-tests against them, so subclasses set them before init runs.
     */
    protected int imageWidth = 176;
    protected int imageHeight = 166;

    /**
     * Wrapper for the frame being drawn, rebuilt by extractBackground and extractRenderState; null
     * until one of them runs, which is why renderToolTip checks it and drawScreen only works
     * inside a render pass.
     */
    private GuiGraphics graphics;
    /**
     * Last real click, its double-click flag and the last real release, kept so the int-based
     * legacy methods can hand vanilla the original event instead of a rebuilt one.
     */
    private MouseButtonEvent lastClick;
    private boolean lastDoubleClick;
    private MouseButtonEvent lastRelease;
    private KeyEvent lastKey;

    public LegacyContainerScreen(T menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    /** Menu-only ctor: the player inventory is resolved from {@link Minecraft}. */
    public LegacyContainerScreen(T menu) {
        // Needs a local player to exist, since its inventory is read at once; the title is empty.
        super(menu, Minecraft.getInstance().player.getInventory(), Component.empty());
    }

    protected GuiGraphics graphics() {
        return graphics;
    }

    // ---- lifecycle single points ----

    @Override
    protected void init() {
        super.init();
        // Runs after super.init so the centred position replaces the superclass's own; e.g. width
        // 400 gives leftPos (400 - 176) / 2 = 112. initGui comes last so legacy setup sees the
        // final positions.
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
        initGui();
    }

    public void initGui() {
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        updateScreen();
    }

    public void updateScreen() {
    }

    @Override
    public void removed() {
        super.removed();
        onGuiClosed();
    }

    public void onGuiClosed() {
    }

    /**
     * @return whether this screen pauses the game; consulted by
     *     {@link #isPauseScreen()}.
     */
    public boolean doesGuiPauseGame() {
        return false;
    }

    /**
     * Legacy subclasses override doesGuiPauseGame rather than this; its default false keeps
     * container screens from pausing.
     */
    public boolean isPauseScreen() {
        return doesGuiPauseGame();
    }

    // ---- 1.7 polled-input API -> modern event callbacks ----

    protected boolean hasClickedOutside(double mx, double my, int xo, int yo) {
        // Bounds are half-open: with xo = 100 and width 176, mx = 275 is inside and mx = 276 is
        // outside.
        return mx < xo || my < yo || mx >= xo + imageWidth || my >= yo + imageHeight;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor ex, int mouseX, int mouseY, float partialTicks) {
        // Vanilla background runs first, then the legacy background layer draws over it inside a
        // GUI section; the finally block closes the section even if the layer throws, so later
        // draws don't inherit it.
        super.extractBackground(ex, mouseX, mouseY, partialTicks);
        graphics = new GuiGraphics(ex);
        LegacyRender.beginGui(graphics);
        try {
            drawGuiContainerBackgroundLayer(partialTicks, mouseX, mouseY);
        } finally {
            LegacyRender.endGui();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ex, int mouseX, int mouseY, float partialTicks) {
        // Set before drawScreen because drawScreen's default reads this field to reach the
        // extractor.
        graphics = new GuiGraphics(ex);
        LegacyRender.beginGui(graphics);
        try {
            drawScreen(mouseX, mouseY, partialTicks);
        } finally {
            LegacyRender.endGui();
        }
    }

    /**
     * Draws the screen through the vanilla container render (slots, carried item and labels).
     */
    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        super.extractRenderState(graphics.extractor(), mouseX, mouseY, partialTicks);
    }

    public void drawDefaultBackground() {
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor ex, int mouseX, int mouseY) {
        // Labels get their own section on a fresh wrapper; the graphics field is left as it is.
        LegacyRender.beginGui(new GuiGraphics(ex));
        try {
            drawGuiContainerForegroundLayer(mouseX, mouseY);
        } finally {
            LegacyRender.endGui();
        }
    }

    protected abstract void drawGuiContainerBackgroundLayer(float partialTicks, int mouseX, int mouseY);

    /** The background is drawn by {@link #extractBackground}. */
    @Override
    protected void renderBg(net.minecraft.client.gui.GuiGraphics g, float partialTicks, int mouseX, int mouseY) {
    }

    protected void drawGuiContainerForegroundLayer(int mouseX, int mouseY) {
    }

    public void drawTexturedModalRect(int x, int y, int u, int v, int w, int h) {
        LegacyGui.drawTexturedModalRect(x, y, u, v, w, h);
    }

    public void drawTexturedModalRect(float x, float y, int u, int v, int w, int h) {
        LegacyGui.drawTexturedModalRect(x, y, u, v, w, h);
    }

    public void drawGradientRect(int left, int top, int right, int bottom, int c1, int c2) {
        LegacyGui.drawGradientRect(left, top, right, bottom, c1, c2);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        LegacyGui.drawCenteredString(font, text, x, y, color);
    }

    public void drawString(Font font, String text, int x, int y, int color) {
        LegacyGui.drawString(font, text, x, y, color);
    }

    public void drawHoveringText(List<String> lines, int x, int y) {
        LegacyGui.drawHoveringText(lines, x, y, font);
    }

    public void drawHoveringText(List<String> lines, int x, int y, Font font) {
        LegacyGui.drawHoveringText(lines, x, y, font);
    }

    protected void renderToolTip(ItemStack stack, int x, int y) {
        // Skips the tooltip when no frame has set the graphics yet.
        if (graphics != null) {
            graphics.renderTooltip(font, stack, x, y);
        }
    }

    protected boolean isPointInRegion(int x, int y, int w, int h, int mouseX, int mouseY) {
        return isHovering(x, y, w, h, mouseX, mouseY);
    }

    public Slot getSlotUnderMouse() {
        return hoveredSlot;
    }

    // ---- polled-input methods legacy code overrides and calls directly ----

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        lastClick = event;
        lastDoubleClick = doubleClick;
        try {
            mouseClicked((int) event.x(), (int) event.y(), event.button());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Always reports the click as handled, even when the legacy handler threw.
        return true;
    }

    protected void mouseClicked(int mouseX, int mouseY, int button) throws IOException {
        // The real event is reused only when the arguments match it after truncation to ints and
        // the button matches; otherwise, e.g. when a subclass forwards shifted coordinates, a
        // synthetic event with no modifiers is built. The stored double-click flag is passed in
        // both cases.
        MouseButtonEvent e = lastClick != null && (int) lastClick.x() == mouseX && (int) lastClick.y() == mouseY
                && lastClick.button() == button ? lastClick :
                new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0));
        super.mouseClicked(e, lastDoubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        lastRelease = event;
        mouseReleased((int) event.x(), (int) event.y(), event.button());
        return true;
    }

    protected void mouseReleased(int mouseX, int mouseY, int state) {
        // Once any release has been recorded, that stored event is passed on whatever arguments
        // are given; the synthetic event is built only before the first release.
        MouseButtonEvent e = lastRelease != null ? lastRelease :
                new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(state, 0));
        super.mouseReleased(e);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // The legacy drag hook receives an elapsed time of 0, and vanilla drag handling still runs
        // afterwards.
        mouseClickMove((int) event.x(), (int) event.y(), event.button(), 0L);
        return super.mouseDragged(event, dx, dy);
    }

    protected void mouseClickMove(int mouseX, int mouseY, int button, long time) {
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Legacy screens read the wheel in handleMouseInput; feed it through Mouse.setEventDWheel.
        Mouse.setEventDWheel((int) (scrollY * 120));
        try {
            handleMouseInput();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Cleared after the call so later reads see no stale scroll; one notch (scrollY = 1.0)
        // reads as 120 during handleMouseInput.
        Mouse.setEventDWheel(0);
        return true;
    }

    public void handleMouseInput() throws IOException {
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int legacy = Keyboard.fromKey(event.key());
        lastKey = event;
        // ESC, editing/navigation keys and the inventory key go to the legacy keyTyped handler
        // (legacy codes: 1 ESC, 14 BACK, 28 RETURN, 211 DELETE, 203/205/200/208 arrows, 15 TAB).
        if (legacy == 1 || legacy == 14
                || legacy == 28 || legacy == 211
                || legacy == 203 || legacy == 205
                || legacy == 200 || legacy == 208
                || legacy == 15
                || minecraft.options.keyInventory.matches(event)) {
            try {
                // An unmapped key (legacy code 0) becomes -1 so keyTyped's keyCode != 0 test,
                // which stops typed characters from closing the screen, still lets an unmapped
                // inventory key close it.
                keyTyped('\0', legacy == 0 ? -1 : legacy);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        // All other keys get vanilla handling only and never reach keyTyped from here.
        return super.keyPressed(event);
    }

    public boolean charTyped(CharacterEvent event) {
        try {
            // Characters arrive with key code 0, so the default keyTyped never closes the screen
            // for them.
            keyTyped((char) event.codepoint(), 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    protected void keyTyped(char typedChar, int keyCode) throws IOException {
        // Closes on ESC, or on a call from keyPressed (char '\0') whose code is outside the
        // editing and navigation set, so the routed inventory key closes the screen unless its
        // code is one of those keys. Subclasses that override without calling super lose both
        // close paths.
        if (keyCode == 1
                || (typedChar == '\0' && keyCode != 0 && keyCode != 14
                && keyCode != 28 && keyCode != 211
                && keyCode != 203 && keyCode != 205
                && keyCode != 200 && keyCode != 208
                && keyCode != 15)) {
            onClose();
        }
    }
}
