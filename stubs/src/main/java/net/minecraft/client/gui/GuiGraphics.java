// Stand-in for the game API: the screen drawing context (pose stack, buffers, screen size); drawing does nothing,
// text calls return where the text ends.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final int width;
    private final int height;

    /**
     * This stub fixes the GUI size at 427 by 240, unlike Minecraft, which takes guiWidth and
     * guiHeight from the window's scaled size.
     */
    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) { this(minecraft, bufferSource, 427, 240); }

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource, int width, int height) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    public PoseStack pose() { return pose; }

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }

    /**
     * Like the other drawing and tooltip calls in this stub, this draws nothing, unlike Minecraft,
     * which draws the line.
     */
    public void hLine(int minX, int maxX, int y, int color) {}

    public void vLine(int x, int minY, int maxY, int color) {}

    public void fill(int minX, int minY, int maxX, int maxY, int color) {}

    public void renderOutline(int x, int y, int width, int height, int color) {}

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {}

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {}

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return text == null ? 0 : x + font.width(text) + (shadow ? 1 : 0); }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return x + font.width(text) + (shadow ? 1 : 0); }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return x + font.width(text) + (shadow ? 1 : 0); }

    public void renderItem(ItemStack stack, int x, int y) { renderItem(stack, x, y, 0); }

    /**
     * x and y go unused here, so the item is drawn wherever the pose stack stands, unlike
     * Minecraft, which first moves and scales the pose to the slot at x, y.
     */
    public void renderItem(ItemStack stack, int x, int y, int seed) {
        minecraft.getItemRenderer().renderStatic(stack, net.minecraft.world.item.ItemDisplayContext.GUI, 0xF000F0,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, pose, bufferSource, minecraft.level, seed);
    }

    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {}

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {}

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {}
}
