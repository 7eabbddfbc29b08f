// Stand-in for the game API: measures text and breaks it into lines no wider than a limit.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    /** Width in pixels of one code point. */
    public interface WidthProvider {
        float getWidth(int codePoint, Style style);
    }

    private final WidthProvider widths;

    public StringSplitter(WidthProvider widths) { this.widths = widths; }

    public float stringWidth(String text) {
        float w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            w += widths.getWidth(cp, Style.EMPTY);
            i += Character.charCount(cp);
        }
        return w;
    }

    /** Longest prefix of text no wider than width. */
    public String plainHeadByWidth(String text, int width, Style style) {
        float w = 0;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            w += widths.getWidth(cp, style);
            if (w > width) break;
            i += Character.charCount(cp);
        }
        return text.substring(0, i);
    }

    /** Breaks at spaces (or inside a word too long for a line) and at line feeds. */
    public List<FormattedText> splitLines(FormattedText text, int width, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            do {
                String head = plainHeadByWidth(rest, width, style);
                if (head.length() < rest.length()) {
                    int space = head.lastIndexOf(' ');
                    if (space > 0) head = head.substring(0, space);
                    else if (head.isEmpty()) head = rest.substring(0, Character.charCount(rest.codePointAt(0)));
                }
                lines.add(FormattedText.of(head));
                rest = rest.substring(head.length());
                if (rest.startsWith(" ")) rest = rest.substring(1);
            } while (!rest.isEmpty());
        }
        return lines;
    }

    public List<FormattedText> splitLines(String text, int width, Style style) { return splitLines(FormattedText.of(text), width, style); }
}
