/*
 * Draws the recipe paper menu over the vanilla crafting table background, then the tooltip of the
 * slot under the mouse.
 */
package com.brirera.shincolle.client.screen;

import com.brirera.shincolle.menu.RecipePaperMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/** The recipe paper's grid; its slots are laid out as the crafting table's, so it shares that background. */
public final class RecipePaperScreen extends AbstractContainerScreen<RecipePaperMenu> {
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.withDefaultNamespace("textures/gui/container/crafting_table.png");

    public RecipePaperScreen(RecipePaperMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void renderBg(GuiGraphics gui, float partialTick, int mouseX, int mouseY) {
        // Copies an imageWidth by imageHeight area from the texture's top-left corner to leftPos,
        // topPos. This class never sets those sizes, so the base screen's values apply.
        gui.blit(BACKGROUND, leftPos, topPos, 0, 0, imageWidth, imageHeight);
    }

    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        super.render(gui, mouseX, mouseY, partialTick);
        // Drawn after super.render, so the tooltip lands above the slots and items.
        renderTooltip(gui, mouseX, mouseY);
    }
}
