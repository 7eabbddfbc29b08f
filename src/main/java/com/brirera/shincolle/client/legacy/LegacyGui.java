package com.brirera.shincolle.client.legacy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.item.ItemStack;

/**
 * Legacy GUI draw routines on the current GUI section.
 *
 * <p>Textured draws use {@link LegacyRender#texture()} as the bound texture and draw
 * via {@code GuiGraphics.blit}; all draws follow the legacy modelview and color state.
 */
public final class LegacyGui {

    /** The 1.7 vanilla icons sheet. */
    public static final Identifier ICONS = Identifier.withDefaultNamespace("textures/gui/icons.png");

    private LegacyGui() {
    }

    /**
     * The current GUI section's graphics; throws when called outside a GUI render section.
     */
    private static GuiGraphics g() {
        GuiGraphics g = LegacyRender.gui();
        if (g == null) {
            // Fails fast instead of drawing with no target.
            throw new IllegalStateException("legacy GUI draw call outside a GUI render section");
        }
        return g;
    }

    /**
     * Starts one draw: pushes the legacy modelview and applies the legacy color state.
     */
    private static GuiGraphics begin() {
        GuiGraphics g = g();
        g.pose().pushPose();
        // apply the current fixed-function modelview so legacy GL transforms take effect
        g.pose().mulPose(LegacyRender.modelPose());
        // The color applies to this draw only; end() resets it to white so later users of the
        // graphics are not tinted.
        g.setColor(LegacyRender.red, LegacyRender.green, LegacyRender.blue, LegacyRender.alpha);
        return g;
    }

    private static void end(GuiGraphics g) {
        g.setColor(1F, 1F, 1F, 1F);
        g.pose().popPose();
    }

    /** Tints an argb color by the current color state (1.7 tesselator color). */
    private static int tinted(int argb) {
        // Example: 0xFF808080 with alpha 0.5 and the other channels at 1 gives round(127.5) = 128,
        // so 0x80808080.
        return ARGB.color(
                Math.round(ARGB.alpha(argb) * LegacyRender.alpha),
                Math.round(ARGB.red(argb) * LegacyRender.red),
                Math.round(ARGB.green(argb) * LegacyRender.green),
                Math.round(ARGB.blue(argb) * LegacyRender.blue));
    }

    public static void drawTexturedModalRect(int x, int y, int u, int v, int w, int h) {
        Identifier tex = LegacyRender.texture();
        // With no bound texture, nothing is drawn.
        if (tex == null) return;
        GuiGraphics g = begin();
        g.blit(tex, x, y, u, v, w, h);
        end(g);
    }

    /**
     * Float-origin variant: blits at the integer part of the origin and translates the pose
     * by the fractional part.
     */
    public static void drawTexturedModalRect(float x, float y, int u, int v, int w, int h) {
        Identifier tex = LegacyRender.texture();
        if (tex == null) return;
        GuiGraphics g = begin();
        // Example: x 10.25 blits at 10 and translates by 0.25; x -1.5 blits at -1 and translates
        // by -0.5.
        g.pose().translate(x - (int) x, y - (int) y, 0F);
        g.blit(tex, (int) x, (int) y, u, v, w, h);
        end(g);
    }

    public static void drawModalRectWithCustomSizedTexture(int x, int y, float u, float v,
                                                           int w, int h, float texW, float texH) {
        Identifier tex = LegacyRender.texture();
        if (tex == null) return;
        GuiGraphics g = begin();
        // The texture size is truncated to int.
        g.blit(tex, x, y, u, v, w, h, (int) texW, (int) texH);
        end(g);
    }

    public static void drawScaledCustomSizeModalRect(int x, int y, float u, float v, int uw, int vh,
                                                     int w, int h, float texW, float texH) {
        Identifier tex = LegacyRender.texture();
        if (tex == null) return;
        GuiGraphics g = begin();
        // The destination size comes before the UV here, unlike the other blits.
        g.blit(tex, x, y, w, h, u, v, uw, vh, (int) texW, (int) texH);
        end(g);
    }

    /** Solid filled rect, argb, tinted through the 1.7 color state. */
    public static void drawRect(int left, int top, int right, int bottom, int color) {
        GuiGraphics g = begin();
        // Fills take the color pre-tinted; blits and text rely on setColor.
        g.fill(left, top, right, bottom, tinted(color));
        end(g);
    }

    /** Vertical gradient from {@code startColor} at {@code top} to {@code endColor}. */
    public static void drawGradientRect(int left, int top, int right, int bottom, int startColor, int endColor) {
        GuiGraphics g = begin();
        g.fillGradient(left, top, right, bottom, tinted(startColor), tinted(endColor));
        end(g);
    }

    public static void drawCenteredString(Font font, String text, int x, int y, int color) {
        GuiGraphics g = begin();
        g.drawCenteredString(font, text, x, y, color);
        end(g);
    }

    public static void drawString(Font font, String text, int x, int y, int color) {
        GuiGraphics g = begin();
        g.drawString(font, text, x, y, color, true);
        end(g);
    }

    /**
     * 1.7 Gui.drawHorizontalLine: a one-pixel-high rect covering both end points.
     */
    public static void drawHorizontalLine(int startX, int endX, int y, int color) {
        if (endX < startX) {
            int i = startX;
            startX = endX;
            endX = i;
        }
        // Both end points are covered: startX 5 and endX 2 are swapped and fill x 2 through 5.
        drawRect(startX, y, endX + 1, y + 1, color);
    }

    public static void drawVerticalLine(int x, int startY, int endY, int color) {
        if (endY < startY) {
            int i = startY;
            startY = endY;
            endY = i;
        }
        // Both end points are excluded: startY 2 and endY 6 fill y 3 through 5.
        drawRect(x, startY + 1, x + 1, endY, color);
    }

    /**
     * Draws the lines as a component tooltip; null or empty lists draw nothing.
     */
    public static void drawHoveringText(List<String> lines, int x, int y, Font font) {
        if (lines == null || lines.isEmpty()) return;
        List<Component> comps = new ArrayList<>(lines.size());
        for (String s : lines) {
            comps.add(Component.literal(s));
        }
        // Skips begin(), so the legacy modelview and color do not apply; it still throws outside a
        // GUI section.
        g().renderComponentTooltip(font, comps, x, y);
    }

    public static void drawHoveringText(List<String> lines, int x, int y) {
        drawHoveringText(lines, x, y, Minecraft.getInstance().font);
    }

    public static void renderItemAndEffectIntoGUI(ItemStack stack, int x, int y) {
        // Null or empty stacks draw nothing.
        if (stack == null || stack.isEmpty()) return;
        GuiGraphics g = begin();
        g.renderItem(stack, x, y);
        end(g);
    }

    public static void renderItemOverlays(Font font, ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        GuiGraphics g = begin();
        g.renderItemDecorations(font, stack, x, y);
        end(g);
    }

    /** 1.7 overload with a forced overlay string. */
    public static void renderItemOverlayIntoGUI(Font font, ItemStack stack, int x, int y, String text) {
        if (stack == null || stack.isEmpty()) return;
        GuiGraphics g = begin();
        g.renderItemDecorations(font, stack, x, y, text);
        end(g);
    }

}
