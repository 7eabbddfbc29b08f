// Stand-in for the game API: a text component that can be styled and appended to.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = contents;
        this.siblings = siblings;
        this.style = style;
    }

    public static MutableComponent create(ComponentContents contents) { return new MutableComponent(contents, new ArrayList<>(), Style.EMPTY); }

    @Override public ComponentContents getContents() { return contents; }

    @Override public List<Component> getSiblings() { return siblings; }

    @Override public Style getStyle() { return style; }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    public MutableComponent append(Component c) {
        siblings.add(c);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> f) { return setStyle(f.apply(style)); }

    public MutableComponent withStyle(ChatFormatting f) { return setStyle(style.applyFormat(f)); }

    @Override public boolean equals(Object o) { return o instanceof MutableComponent m && m.contents.equals(contents) && m.style.equals(style) && m.siblings.equals(siblings); }

    /**
     * Leaves the style out, unlike the game, which hashes contents, style and siblings.
     */
    @Override public int hashCode() { return contents.hashCode() * 31 + siblings.hashCode(); }

    @Override public String toString() { return "MutableComponent{" + contents + ", " + style + ", " + siblings + "}"; }
}
