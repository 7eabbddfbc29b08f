/*
 * Static text helpers that draw into the current LegacyRender GUI section and break strings into
 * lines with the font's splitter. Drawing multiplies the legacy modelview onto the GUI pose, so
 * single and wrapped lines follow legacy transforms, while split, splitHeight and fit only measure
 * and need no section.
 */
package com.brirera.shincolle.client.legacy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Style;

public final class LegacyFont {

    private LegacyFont() {
    }

    public static int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, false);
    }

    /**
     * Transforms with the current fixed-function modelview ({@link LegacyRender#modelPose()}),
     * not the GuiGraphics pose alone, so legacy rotate/scale/translate apply to the text.
     */
    public static int drawString(Font font, String text, float x, float y, int color, boolean shadow) {
        GuiGraphics g = LegacyRender.gui();
        // With no open GUI section or null text nothing is drawn and 0 is returned.
        if (g == null || text == null) return 0;
        // Pushed and popped around the one draw so the modelview never leaks into later GUI draws.
        g.pose().pushPose();
        g.pose().mulPose(LegacyRender.modelPose());
        int r = g.drawString(font, text, x, y, color, shadow);
        g.pose().popPose();
        return r;
    }

    public static int drawStringWithShadow(Font font, String text, float x, float y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public static void drawSplitString(Font font, String text, int x, int y, int wrapWidth, int color) {
        for (String line : split(font, text, wrapWidth)) {
            drawString(font, line, x, y, color);
            // Each wrapped line moves down by one font line height.
            y += font.lineHeight;
        }
    }

    public static List<String> split(Font font, String text, int width) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        font.getSplitter().splitLines(text, width, Style.EMPTY)
                .forEach(line -> out.add(line.getString()));
        return out;
    }

    public static void drawTextBox(EditBox box) {
        GuiGraphics g = LegacyRender.gui();
        // Does nothing outside a section; mouse position and partial tick are passed as 0.
        if (g != null) box.extractRenderState(g.extractor(), 0, 0, 0f);
    }

    public static int splitHeight(Font font, String text, int width) {
        return font.lineHeight * split(font, text, width).size();
    }

    public static String fit(Font font, String s, int width) {
        if (font.width(s) <= width) return s;
        String ell = "...";
        // The ellipsis width is reserved first and the budget clamped at 0 rather than going
        // negative; trailing spaces are stripped so the ellipsis follows the last visible
        // character.
        int budget = Math.max(0, width - font.width(ell));
        return font.plainSubstrByWidth(s, budget).stripTrailing() + ell;
    }

}
