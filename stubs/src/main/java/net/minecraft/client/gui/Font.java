// Stand-in for the game API: the default font; it measures text with the default glyph widths and draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter((cp, style) -> glyphWidth(cp) + (style.isBold() ? 1 : 0));

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    /** Advance of one glyph of the default font, including its one-pixel gap. */
    static int glyphWidth(int cp) {
        // These fixed lists set every width, so a font from a resource pack changes nothing here,
        // unlike the game, which measures its loaded glyphs.
        if ("!',.:;i|".indexOf(cp) >= 0) return 2;
        if ("`l".indexOf(cp) >= 0) return 3;
        if (" \"()*I[]t{}".indexOf(cp) >= 0) return 4;
        if ("<>fk".indexOf(cp) >= 0) return 5;
        if ("@~".indexOf(cp) >= 0) return 7;
        return cp < 0x2E80 ? 6 : 9;
    }

    public StringSplitter getSplitter() { return splitter; }

    public int width(String text) { return text == null ? 0 : (int) Math.ceil(splitter.stringWidth(text)); }

    public int width(FormattedText text) { return width(text.getString()); }

    public int width(FormattedCharSequence text) {
        float[] w = {0};
        text.accept((i, style, cp) -> {
            w[0] += glyphWidth(cp) + (style.isBold() ? 1 : 0);
            return true;
        });
        return (int) Math.ceil(w[0]);
    }

    public String plainSubstrByWidth(String text, int width) { return splitter.plainHeadByWidth(text, width, Style.EMPTY); }

    public FormattedText substrByWidth(FormattedText text, int width) { return FormattedText.of(plainSubstrByWidth(text.getString(), width)); }

    public List<FormattedCharSequence> split(FormattedText text, int width) {
        Style style = text instanceof Component c ? c.getStyle() : Style.EMPTY;
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (FormattedText line : splitter.splitLines(text, width, style)) lines.add(FormattedCharSequence.forward(line.getString(), style));
        return lines;
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers,
            DisplayMode mode, int background, int light) {
        // Nothing is drawn; only the end x is worked out, as width plus one for a shadow.
        return (int) x + width(text) + (shadow ? 1 : 0);
    }
}
