/*
 * Container screen for a volcano core menu. A single power button sends button id 0 to the server,
 * and a vertical gauge plus a text line show menu.remainingPower() against menu.maxPower(). Each
 * frame, render rewrites the button's label and tooltip from menu state before super.render draws
 * the widgets. The button therefore follows synced values without re-running init.
 */
package com.brirera.shincolle.client.screen;

import com.brirera.shincolle.menu.VolcanoCoreMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public final class VolcanoCoreScreen extends AbstractContainerScreen<VolcanoCoreMenu> {

    private static final ResourceLocation BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("shincolle", "textures/gui/volcano_core.png");
    private static final int GAUGE_HEIGHT = 31;

    private Button powerButton;

    public VolcanoCoreScreen(VolcanoCoreMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 176;
        imageHeight = 166;
        inventoryLabelY = 72;
    }

    @Override
    protected void init() {
        super.init();
        // The label and tooltip set here describe the initial state; render replaces the tooltip
        // every frame with a working or idle message.
        powerButton = addRenderableWidget(Button.builder(powerLabel(), button -> toggle())
                .bounds(leftPos + 6, topPos + 5, 15, 15)
                .tooltip(Tooltip.create(powerLabel()))
                .build());
    }

    private Component powerLabel() {
        return Component.translatable(menu.switchedOn()
                ? "gui.shincolle.volcano_core.on"
                : "gui.shincolle.volcano_core.off");
    }

    private void toggle() {
        if (minecraft != null && minecraft.gameMode != null) {
            // The client sends only id 0; what toggling does is decided by the menu on the server.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
        }
    }

    @Override
    protected void renderBg(GuiGraphics gui, float partialTick, int mouseX, int mouseY) {
        gui.blit(BACKGROUND, leftPos, topPos, 0, 0, imageWidth, imageHeight);

        // Any remaining power shows at least one pixel of the gauge.
        int remaining = menu.remainingPower();
        if (remaining <= 0) {
            return;
        }
        // max(1, …) prevents division by zero; remaining 10 of 1000 gives 310/1000=0, which is
        // raised to 1px, and a remaining above the maximum is capped at 31.
        int height = Math.min(GAUGE_HEIGHT, remaining * GAUGE_HEIGHT / Math.max(1, menu.maxPower()));
        if (height <= 0) {
            height = 1;
        }
        // The gauge is bottom-anchored at y 59 and grows upward, using source v 197−height.
        gui.blit(BACKGROUND, leftPos + 38, topPos + 59 - height, 0, 197 - height, 12, height);
    }

    @Override
    protected void renderLabels(GuiGraphics gui, int mouseX, int mouseY) {
        // The title starts at x 24, just right of the power button, which ends at x 21.
        fit(gui, title, 24.0F, titleLabelY, 144);
        fit(gui, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 52);
        fit(gui, Component.translatable(
                "gui.shincolle.volcano_core.fuel",
                menu.remainingPower(),
                menu.maxPower()), 62.0F, 74.0F, 106);
    }

    private void fit(GuiGraphics gui, Component text, float x, float y, int available) {
        ShipTextFit.draw(
                gui,
                font,
                "volcano_core",
                text,
                x,
                y,
                available,
                0x404040,
                false,
                ShipTextFit.Align.LEFT);
    }

    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        if (powerButton != null) {
            // The label is recomputed every frame, so the on/off text tracks menu.switchedOn() as
            // soon as it changes.
            powerButton.setMessage(powerLabel());
            powerButton.setTooltip(Tooltip.create(Component.translatable(menu.working()
                    ? "gui.shincolle.volcano_core.working"
                    : "gui.shincolle.volcano_core.idle")));
        }
        super.render(gui, mouseX, mouseY, partialTick);
        renderTooltip(gui, mouseX, mouseY);
    }
}
