// Stand-in for the game API: the style of a text component.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

import java.util.Objects;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null, null, null);
    private final TextColor color;
    private final Boolean bold, italic, underlined, strikethrough, obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final String insertion;
    private final ResourceLocation font;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated,
                  ClickEvent clickEvent, HoverEvent hoverEvent, String insertion, ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.insertion = insertion;
        this.font = font;
    }

    public TextColor getColor() { return color; }

    public boolean isBold() { return bold == Boolean.TRUE; }

    /**
     * Compares fields, so any style with every field unset counts as empty; the game checks only
     * for the EMPTY instance itself.
     */
    public boolean isEmpty() { return this.equals(EMPTY); }

    public ClickEvent getClickEvent() { return clickEvent; }

    public HoverEvent getHoverEvent() { return hoverEvent; }

    public String getInsertion() { return insertion; }

    /**
     * Each with method here always builds a new style; the game's return this style when the value
     * is unchanged, and EMPTY when clearing a field leaves the style empty.
     */
    public Style withColor(TextColor c) { return new Style(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); }

    public Style withColor(ChatFormatting f) { return withColor(f == null ? null : TextColor.fromLegacyFormat(f)); }

    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }

    public Style withBold(Boolean b) { return new Style(color, b, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); }

    public Style withItalic(Boolean b) { return new Style(color, bold, b, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); }

    public Style withUnderlined(Boolean b) { return new Style(color, bold, italic, b, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font); }

    public Style withStrikethrough(Boolean b) { return new Style(color, bold, italic, underlined, b, obfuscated, clickEvent, hoverEvent, insertion, font); }

    public Style withObfuscated(Boolean b) { return new Style(color, bold, italic, underlined, strikethrough, b, clickEvent, hoverEvent, insertion, font); }

    public Style withClickEvent(ClickEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent, insertion, font); }

    public Style withHoverEvent(HoverEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e, insertion, font); }

    public Style withInsertion(String s) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, s, font); }

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case OBFUSCATED -> withObfuscated(true);
            case BOLD -> withBold(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case UNDERLINE -> withUnderlined(true);
            case ITALIC -> withItalic(true);
            case RESET -> EMPTY;
            default -> withColor(f);
        };
    }

    /** This style over a parent: unset fields come from the parent. */
    public Style applyTo(Style p) {
        if (this == EMPTY) return p;
        if (p == EMPTY) return this;
        return new Style(color != null ? color : p.color, bold != null ? bold : p.bold, italic != null ? italic : p.italic,
            underlined != null ? underlined : p.underlined, strikethrough != null ? strikethrough : p.strikethrough,
            obfuscated != null ? obfuscated : p.obfuscated, clickEvent != null ? clickEvent : p.clickEvent,
            hoverEvent != null ? hoverEvent : p.hoverEvent, insertion != null ? insertion : p.insertion, font != null ? font : p.font);
    }

    Boolean boldRaw() { return bold; }

    Boolean italicRaw() { return italic; }

    Boolean underlinedRaw() { return underlined; }

    Boolean strikethroughRaw() { return strikethrough; }

    Boolean obfuscatedRaw() { return obfuscated; }

    @Override public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold) && Objects.equals(italic, s.italic)
            && Objects.equals(underlined, s.underlined) && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
            && Objects.equals(clickEvent, s.clickEvent) && Objects.equals(hoverEvent, s.hoverEvent) && Objects.equals(insertion, s.insertion) && Objects.equals(font, s.font);
    }

    /**
     * Leaves the font out although equals compares it; the game hashes the font as well.
     */
    @Override public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); }
}
