// Stand-in for the game API: text that can be read as a plain string.
package net.minecraft.network.chat;

public interface FormattedText {
    FormattedText EMPTY = () -> "";

    String getString();

    static FormattedText of(String text) { return () -> text; }

    static FormattedText composite(FormattedText... parts) { return composite(java.util.List.of(parts)); }

    static FormattedText composite(java.util.List<? extends FormattedText> parts) {
        return () -> {
            StringBuilder b = new StringBuilder();
            for (FormattedText p : parts) b.append(p.getString());
            return b.toString();
        };
    }
}
