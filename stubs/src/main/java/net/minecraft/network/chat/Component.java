// Stand-in for the game API: a text component (contents, style and siblings).
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.core.HolderLookup;

import java.util.ArrayList;
import java.util.List;

public interface Component extends Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    @Override default String getString() {
        StringBuilder b = new StringBuilder(getContents().text());
        for (Component c : getSiblings()) b.append(c.getString());
        return b.toString();
    }

    default net.minecraft.util.FormattedCharSequence getVisualOrderText() {
        List<net.minecraft.util.FormattedCharSequence> parts = new ArrayList<>();
        for (Component c : toFlatList()) parts.add(net.minecraft.util.FormattedCharSequence.forward(c.getContents().text(), c.getStyle()));
        return net.minecraft.util.FormattedCharSequence.composite(parts);
    }

    default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }

    default MutableComponent copy() { return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle()); }

    default List<Component> toFlatList() { return toFlatList(Style.EMPTY); }

    /**
     * Every part is kept, even empty ones, with its own contents; the game's version lists only
     * non-empty text, each part turned into literal text.
     */
    default List<Component> toFlatList(Style parent) {
        Style style = getStyle().applyTo(parent);
        List<Component> l = new ArrayList<>();
        l.add(plainCopy().setStyle(style));
        for (Component c : getSiblings()) l.addAll(c.toFlatList(style));
        return l;
    }

    static MutableComponent literal(String text) { return MutableComponent.create(PlainTextContents.create(text)); }

    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }

    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, new Object[0])); }

    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) { return MutableComponent.create(new TranslatableContents(key, fallback, args)); }

    /**
     * Gives a literal of the name; the game's keybind component shows the key currently bound to
     * it.
     */
    static MutableComponent keybind(String name) { return literal(name); }

    /** Component <-> JSON text, in the game's format. */
    class Serializer {
        private Serializer() {}

        /**
         * The registries argument is ignored here; the game encodes through its component codec
         * with them.
         */
        public static String toJson(Component c, HolderLookup.Provider registries) { return toJsonTree(c).toString(); }

        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) { return json == null ? null : fromJson(JsonParser.parseString(json), registries); }

        public static MutableComponent fromJson(JsonElement json, HolderLookup.Provider registries) { return json == null || json.isJsonNull() ? null : fromTree(json); }

        static JsonElement toJsonTree(Component c) {
            JsonObject o = new JsonObject();
            if (c.getContents() instanceof TranslatableContents t) {
                o.addProperty("translate", t.getKey());
                if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
                if (t.getArgs().length > 0) {
                    JsonArray a = new JsonArray();
                    for (Object arg : t.getArgs()) {
                        if (arg instanceof Component ac) a.add(toJsonTree(ac));
                        else if (arg instanceof Number n) a.add(n);
                        else if (arg instanceof Boolean b) a.add(b);
                        else a.add(String.valueOf(arg));
                    }
                    o.add("with", a);
                }
            } else {
                o.addProperty("text", c.getContents().text());
            }
            Style s = c.getStyle();
            if (s.getColor() != null) o.addProperty("color", s.getColor().serialize());
            if (s.boldRaw() != null) o.addProperty("bold", s.boldRaw());
            if (s.italicRaw() != null) o.addProperty("italic", s.italicRaw());
            if (s.underlinedRaw() != null) o.addProperty("underlined", s.underlinedRaw());
            if (s.strikethroughRaw() != null) o.addProperty("strikethrough", s.strikethroughRaw());
            if (s.obfuscatedRaw() != null) o.addProperty("obfuscated", s.obfuscatedRaw());
            if (s.getInsertion() != null) o.addProperty("insertion", s.getInsertion());
            if (s.getClickEvent() != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", s.getClickEvent().getAction().getSerializedName());
                e.addProperty("value", s.getClickEvent().getValue());
                o.add("clickEvent", e);
            }
            // Only show_text hover events are written, and the font is never written; the game's
            // serializer keeps item and entity hover events and the font.
            Component hoverText = s.getHoverEvent() == null ? null : s.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
            if (hoverText != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", "show_text");
                e.add("contents", toJsonTree(hoverText));
                o.add("hoverEvent", e);
            }
            if (!c.getSiblings().isEmpty()) {
                JsonArray a = new JsonArray();
                for (Component sib : c.getSiblings()) a.add(toJsonTree(sib));
                o.add("extra", a);
            }
            return o;
        }

        static MutableComponent fromTree(JsonElement json) {
            if (json instanceof JsonPrimitive p) return literal(p.getAsString());
            if (json instanceof JsonArray a) {
                MutableComponent first = null;
                for (JsonElement e : a) {
                    if (first == null) first = fromTree(e);
                    else first.append(fromTree(e));
                }
                return first == null ? empty() : first;
            }
            JsonObject o = json.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                List<Object> args = new ArrayList<>();
                if (o.has("with")) for (JsonElement e : o.getAsJsonArray("with")) args.add(e instanceof JsonPrimitive p && !p.isString() ? (p.isNumber() ? p.getAsNumber() : p.getAsBoolean()) : fromTree(e));
                c = translatableWithFallback(o.get("translate").getAsString(), o.has("fallback") ? o.get("fallback").getAsString() : null, args.toArray());
            } else {
                c = literal(o.has("text") ? o.get("text").getAsString() : "");
            }
            Style s = Style.EMPTY;
            if (o.has("color")) s = s.withColor(TextColor.parseColor(o.get("color").getAsString()).result().orElse(null));
            if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
            if (o.has("insertion")) s = s.withInsertion(o.get("insertion").getAsString());
            if (o.has("clickEvent")) {
                JsonObject e = o.getAsJsonObject("clickEvent");
                s = s.withClickEvent(new ClickEvent(ClickEvent.Action.valueOf(e.get("action").getAsString().toUpperCase(java.util.Locale.ROOT)), e.get("value").getAsString()));
            }
            if (o.has("hoverEvent")) {
                JsonObject e = o.getAsJsonObject("hoverEvent");
                if ("show_text".equals(e.get("action").getAsString()) && e.has("contents")) s = s.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, fromTree(e.get("contents"))));
            }
            c.setStyle(s);
            if (o.has("extra")) for (JsonElement e : o.getAsJsonArray("extra")) c.append(fromTree(e));
            return c;
        }
    }

}
