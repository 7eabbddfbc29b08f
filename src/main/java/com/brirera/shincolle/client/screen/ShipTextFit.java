package com.brirera.shincolle.client.screen;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws text shrunk to fit a given width and logs texts that overflow.
 */
public final class ShipTextFit {

    public enum Align { LEFT, CENTER, RIGHT }

    /**
     * Below this scale the audit logs a warning instead of an info line.
     */
    public static final float MIN_READABLE_SCALE = 0.6F;

    private static final Logger LOGGER = LoggerFactory.getLogger("shincolle/gui-audit");
    /**
     * Shared by audit and drawClipped. Nothing here removes entries, so each key is logged once
     * per run.
     */
    private static final Set<String> SEEN = new HashSet<String>();

    private ShipTextFit() {
    }

    public static void draw(
            GuiGraphics gui,
            Font font,
            String screen,
            Component text,
            float x,
            float y,
            int available,
            int color,
            boolean shadow,
            Align align) {
        draw(gui, font, screen, text.getVisualOrderText(), text.getString(), x, y, available, color, shadow, align);
    }

    /**
     * The key only names the text for audit logging and de-duplication. The one scale is used both
     * for alignment and for drawing.
     */
    public static void draw(
            GuiGraphics gui,
            Font font,
            String screen,
            FormattedCharSequence text,
            String key,
            float x,
            float y,
            int available,
            int color,
            boolean shadow,
            Align align) {
        int width = font.width(text);
        float scale = scale(width, available);
        audit(screen, key, width, available);

        float left = switch (align) {
            case LEFT -> x;
            // Alignment uses the scaled width. For example, 100px at scale 0.5 centred starts at x
            // - 25.
            case CENTER -> x - width * scale / 2F;
            case RIGHT -> x - width * scale;
        };

        gui.pose().pushPose();
        // Shift down so the scaled text stays centred on the original line height.
        float top = y + 4F * (1F - scale);
        gui.pose().translate(left, top, 0F);
        gui.pose().scale(scale, scale, 1F);
        gui.drawString(font, text, 0, 0, color, shadow);
        gui.pose().popPose();
    }

    /**
     * Draws text cut to the available width with a trailing "..." instead of
     * shrinking it.
     */
    public static void drawClipped(
            GuiGraphics gui,
            Font font,
            String screen,
            Component text,
            float x,
            float y,
            int available,
            int color,
            boolean shadow) {
        int width = font.width(text);
        if (width <= available) {
            // An available width of 0 keeps scale at 1, so the text is neither shrunk nor audited.
            draw(gui, font, screen, text.getVisualOrderText(), text.getString(), x, y, 0, color, shadow, Align.LEFT);
            return;
        }
        // The "clipped" part keeps this key apart from the keys audit builds for the same text and
        // width.
        String key = screen + "|clipped|" + text.getString().replaceAll("[0-9]+", "#") + "|" + available;
        if (SEEN.add(key)) {
            LOGGER.info("GUI_AUDIT clipped {} \"{}\" needs {}px in {}px", screen, text.getString(), width, available);
        }
        // Trim the logical text, then reorder the finished fragment for display.
        FormattedText fitted = font.substrByWidth(text, available - font.width("..."));
        FormattedText composite = FormattedText.composite(fitted, FormattedText.of("..."));
        FormattedCharSequence clipped = Language.getInstance().getVisualOrder(composite);
        draw(gui, font, screen, clipped, text.getString(), x, y, 0, color, shadow, Align.LEFT);
    }

    /** Render one already-split line without re-running the overflow audit. */
    public static void drawSplitLine(
            GuiGraphics gui,
            Font font,
            FormattedCharSequence line,
            float x,
            float y,
            int color) {
        // Empty keys and an available width of 0 make audit return before it touches SEEN.
        draw(gui, font, "", line, "", x, y, 0, color, false, Align.LEFT);
    }

    /**
     * A width of 0 or less means unlimited. For example, 120px in 80px gives a scale of about
     * 0.667.
     */
    public static float scale(int width, int available) {
        if (available <= 0 || width <= available) {
            return 1F;
        }
        return available / (float) width;
    }

    /**
     * One log line per unique string, rather than per frame. Digits are folded
     * so changing numbers do not produce new entries.
     */
    public static void audit(String screen, String key, int width, int available) {
        float scale = scale(width, available);
        if (scale >= 1F) {
            return;
        }
        String unique = screen + '|' + key.replaceAll("[0-9]+", "#") + '|' + available;
        if (!SEEN.add(unique)) {
            return;
        }
        // A scale of exactly 0.6 logs at info level, not warn.
        if (scale < MIN_READABLE_SCALE) {
            LOGGER.warn(
                    "GUI_AUDIT unreadable {} \"{}\" needs {}px in {}px (scale {})",
                    screen,
                    key,
                    width,
                    available,
                    scale);
        } else {
            LOGGER.info(
                    "GUI_AUDIT shrunk {} \"{}\" needs {}px in {}px (scale {})",
                    screen,
                    key,
                    width,
                    available,
                    scale);
        }
    }
}
