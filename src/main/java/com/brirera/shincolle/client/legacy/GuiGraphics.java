package com.brirera.shincolle.client.legacy;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * {@code GuiGraphics}-style wrapper backed by {@link GuiGraphicsExtractor}.
 * Keeps the colored-draw / renderTooltip / pose() APIs the GUI code uses and
 * forwards them to the extractor.
 */
@Environment(EnvType.CLIENT)
public class GuiGraphics {
    private final GuiGraphicsExtractor ex;
    /**
     * Inner, non-static class bound to this instance's extractor, so its calls edit the
     * extractor's own pose.
     */
    private final Pose pose = new Pose();

    /** Accumulated tint for the next textured draw; default opaque white. */
    private float tintR = 1F, tintG = 1F, tintB = 1F, tintA = 1F;

    public GuiGraphics(GuiGraphicsExtractor ex) {
        this.ex = ex;
    }

    /** The wrapped extractor, for delegating screens. */
    public GuiGraphicsExtractor extractor() {
        return ex;
    }

    public int guiWidth() {
        return ex.guiWidth();
    }

    public int guiHeight() {
        return ex.guiHeight();
    }

    public Pose pose() {
        return pose;
    }

    /** Colors with (nearly) zero alpha are made opaque. */
    public static int textColor(int color) {
        // The mask tests the top six alpha bits, so alpha 0x00 to 0x03 counts as unset. 0x00FFFFFF
        // becomes 0xFFFFFFFF, 0x03FF0000 becomes 0xFFFF0000, and 0x04FF0000 is kept unchanged.
        return (color & 0xFC000000) == 0 ? (color | 0xFF000000) : color;
    }

    /** Current tint as 0xAARRGGBB for blit overload tint params. */
    private int tint() {
        // Alpha comes first in the argument order. The default tint yields 0xFFFFFFFF.
        return ARGB.colorFromFloat(tintA, tintR, tintG, tintB);
    }

    // ---- text ----
    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        // Null text draws nothing, and x comes back unchanged so chained layouts still advance
        // correctly.
        if (text == null) return x;
        ex.text(font, text, x, y, textColor(color), shadow);
        // Returns the end x, with one extra pixel for the shadow. Text 20 wide at x 10 with shadow
        // returns 31.
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    /**
     * Sub-pixel string. The extractor's text API only takes {@code int} positions,
     * so render at the truncated position and apply the fractional remainder as a
     * pose translation.
     */
    public int drawString(Font font, String text, float x, float y, int color, boolean shadow) {
        // Null text draws nothing and returns the truncated x.
        if (text == null) return (int) x;
        ex.pose().pushMatrix();
        // The remainder keeps its sign. x = 10.75 draws at 10 with a 0.75 shift, and x = -2.5
        // draws at -2 with a -0.5 shift. The push/pop confines the shift to this one string.
        ex.pose().translate(x - (int) x, y - (int) y);
        ex.text(font, text, (int) x, (int) y, textColor(color), shadow);
        ex.pose().popMatrix();
        // The returned end is based on the truncated x, so the fraction is dropped.
        return (int) x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        if (text == null) return x;
        ex.text(font, text, x, y, textColor(color), shadow);
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color,
            boolean shadow) {
        if (text == null) return x;
        ex.text(font, text, x, y, textColor(color), shadow);
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        if (text != null) ex.centeredText(font, text, x, y, textColor(color));
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        if (text != null) ex.centeredText(font, text, x, y, textColor(color));
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        if (text != null) ex.centeredText(font, text, x, y, textColor(color));
    }

    /** Wordwrapped text within {@code width}, starting at x and advancing y. */
    public void drawWordWrap(Font font, FormattedText text, int x,
            int y, int width, int color) {
        if (text != null) ex.textWithWordWrap(font, text, x, y, width, textColor(color), false);
    }

    // ---- fills & outlines ----
    public void fill(int x0, int y0, int x1, int y1, int color) {
        ex.fill(x0, y0, x1, y1, color);
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int color1, int color2) {
        ex.fillGradient(x0, y0, x1, y1, color1, color2);
    }

    public void renderOutline(int x, int y, int w, int h, int color) {
        ex.outline(x, y, w, h, color);
    }

    public void hLine(int x0, int x1, int y, int color) {
        ex.horizontalLine(x0, x1, y, color);
    }

    public void vLine(int x, int y0, int y1, int color) {
        ex.verticalLine(x, y0, y1, color);
    }

    // ---- textured quads ----
    /** Sets the tint applied to the next {@link #blit} calls. */
    public void setColor(float r, float g, float b, float a) {
        // The tint stays in effect for every later blit until it is set again. Nothing resets it
        // automatically.
        tintR = r;
        tintG = g;
        tintB = b;
        tintA = a;
    }

    /** Draws a {@code w x h} region at u,v from a 256x256 texture. */
    public void blit(Identifier tex, int x, int y, int u, int v, int w, int h) {
        // The texture is assumed to be 256x256. Use the texW/texH overload for any other size.
        ex.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, u, v, w, h, 256, 256, tint());
    }

    /** Blit with an explicit texture size. */
    public void blit(Identifier tex, int x, int y, float u, float v, int w, int h, int texW,
            int texH) {
        ex.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, u, v, w, h, texW, texH, tint());
    }

    /** Full blit: draw {@code w x h} from u,v within {@code uw x vh}. */
    public void blit(Identifier tex, int x, int y, int w, int h, float u, float v, int uw, int vh,
            int texW, int texH) {
        // Here w,h come before u,v, unlike the other blit overloads. uw x vh is the source region,
        // which is scaled into w x h.
        ex.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, u, v, w, h, uw, vh, texW, texH, tint());
    }

    // ---- items ----
    public void renderItem(ItemStack stack, int x, int y) {
        // A null or empty stack draws nothing, and the same holds for every item and item-tooltip
        // method below.
        if (stack == null || stack.isEmpty()) return;
        ex.item(stack, x, y);
    }

    public void renderFakeItem(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        ex.fakeItem(stack, x, y);
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        ex.itemDecorations(font, stack, x, y);
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String countText) {
        if (stack == null || stack.isEmpty()) return;
        ex.itemDecorations(font, stack, x, y, countText);
    }

    // ---- tooltips ----
    /** Shows an item's tooltip next frame. */
    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        ex.setTooltipForNextFrame(font, stack, x, y);
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        ex.setTooltipForNextFrame(font, text, x, y);
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        ex.setTooltipForNextFrame(font, lines, x, y);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        ex.setComponentTooltipForNextFrame(font, lines, x, y);
    }

    // ---- scissor ----
    public void enableScissor(int x0, int y0, int x1, int y1) {
        ex.enableScissor(x0, y0, x1, y1);
    }

    public void disableScissor() {
        ex.disableScissor();
    }

    // ---- raw quads ----
    /**
     * Emits arbitrary textured, vertex-colored quads into this frame's GUI render state.
     *
     * <p>The active pose is applied to the given positions here; the {@code xy}
     * array is overwritten with the transformed coordinates.
     *
     * @param xy flat {@code (x, y)} pairs in GUI space
     * @param uv flat {@code (u, v)} pairs, same order
     * @param color per-vertex ARGB
     */
    public void addQuads(Identifier texture, float[] xy, float[] uv, int[] color) {
        // A snapshot of the current pose. Later pose edits do not affect quads already added.
        Matrix3x2f m = new Matrix3x2f(ex.pose());
        Vector2f p = new Vector2f();
        // Pairs are transformed in place, so the caller's array holds GUI-space coordinates
        // afterwards. A trailing odd element stays untransformed.
        for (int i = 0; i + 1 < xy.length; i += 2) {
            m.transformPosition(xy[i], xy[i + 1], p);
            xy[i] = p.x;
            xy[i + 1] = p.y;
        }
        // The scissor active at this call is captured with the quads, not any scissor set later.
        ex.guiRenderState.addGuiElement(LegacyGuiQuads.of(texture, xy, uv, color,
                ex.scissorStack.peek()));
    }

    /** Nothing to flush here. */
    public void flush() {}

    /** Mirrors the {@code PoseStack}-style pushPose/mulPose API on the 2D pose. */
    public final class Pose {
        public void pushPose() {
            ex.pose().pushMatrix();
        }

        public void popPose() {
            ex.pose().popMatrix();
        }

        public void translate(float x, float y, float z) {
            // z is dropped because the pose is 2D.
            ex.pose().translate(x, y);
        }

        public void translate(double x, double y, double z) {
            ex.pose().translate((float) x, (float) y);
        }

        public void scale(float x, float y, float z) {
            ex.pose().scale(x, y);
        }

        /** Only the Z-rotation is applied, as a 2D rotation. */
        public void mulPose(Quaternionf q) {
            // Rotations around X and Y are lost; only the Z Euler angle is kept.
            Vector3f euler = q.getEulerAnglesZYX(new Vector3f());
            ex.pose().rotate(euler.z);
        }

        public void rotate(Quaternionf q) {
            mulPose(q);
        }

        /** Compose a model transform (only its XY affine part survives). */
        public void mulPose(Matrix4f m) {
            // Takes the upper-left 2x2 as linear part and m30,m31 as translation. All z terms are
            // discarded.
            ex.pose().mul(new Matrix3x2f(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        }

        /** Compose a {@link PoseStack}'s current transform onto this pose. */
        public void mulPose(PoseStack stack) {
            mulPose(stack.last().pose());
        }
    }
}
