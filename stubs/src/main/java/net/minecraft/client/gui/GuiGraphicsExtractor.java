// Stand-in for the game API (newer shape of GuiGraphics): collects a GUI frame's draws; drawing does nothing,
// the pose and scissor stacks and the render state are kept.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    public final GuiRenderState guiRenderState;
    public final ScissorStack scissorStack = new ScissorStack();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final int guiWidth;
    private final int guiHeight;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight, GuiRenderState guiRenderState) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.guiRenderState = guiRenderState;
    }

    public int guiWidth() { return guiWidth; }

    public int guiHeight() { return guiHeight; }

    public Matrix3x2fStack pose() { return pose; }

    /**
     * Like every drawing call here, this adds nothing to guiRenderState, unlike Minecraft, which
     * queues each draw as render state for the frame.
     */
    public void text(Font font, @Nullable String text, int x, int y, int color, boolean shadow) {}

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {}

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {}

    public void centeredText(Font font, String text, int x, int y, int color) {}

    public void centeredText(Font font, Component text, int x, int y, int color) {}

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {}

    public void textWithWordWrap(Font font, FormattedText text, int x, int y, int width, int color, boolean shadow) {}

    public void fill(int x0, int y0, int x1, int y1, int color) {}

    public void fillGradient(int x0, int y0, int x1, int y1, int colorFrom, int colorTo) {}

    public void outline(int x, int y, int width, int height, int color) {}

    public void horizontalLine(int x0, int x1, int y, int color) {}

    public void verticalLine(int x, int y0, int y1, int color) {}

    public void blit(RenderPipeline pipeline, ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight, int color) {}

    public void blit(RenderPipeline pipeline, ResourceLocation texture, int x, int y, float u, float v, int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {}

    public void item(ItemStack stack, int x, int y) {}

    public void fakeItem(ItemStack stack, int x, int y) {}

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {}

    public void itemDecorations(Font font, ItemStack stack, int x, int y, @Nullable String countText) {}

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {}

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {}

    public void setTooltipForNextFrame(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {}

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {}

    /**
     * The stub pushes the rectangle as given, not transformed by the current pose, and submits
     * nothing to the render state, unlike Minecraft.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) { scissorStack.push(new ScreenRectangle(x0, y0, x1 - x0, y1 - y0)); }

    public void disableScissor() { scissorStack.pop(); }

    /** The scissor areas in force, innermost on top (each clipped to the one below). */
    public static class ScissorStack {
        private final Deque<ScreenRectangle> stack = new ArrayDeque<>();

        public ScreenRectangle push(ScreenRectangle rectangle) {
            ScreenRectangle below = stack.peekLast();
            ScreenRectangle clipped = below == null ? rectangle : rectangle.intersection(below);
            if (clipped == null) clipped = new ScreenRectangle(0, 0, 0, 0);
            stack.addLast(clipped);
            return clipped;
        }

        @Nullable public ScreenRectangle pop() {
            if (stack.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
            stack.removeLast();
            return stack.peekLast();
        }

        @Nullable public ScreenRectangle peek() { return stack.peekLast(); }
    }
}
