/*
 * Builds a flat list of editable rows from a config spec and converts each value between draft
 * text and a typed value. entries walks the spec's value tree and pairs each value with its
 * metadata. format renders a value as text for editing. parse turns text back into a value of the
 * default's type and checks it against the spec. save runs parse on a loaded spec, then writes and
 * persists the result; canEdit decides whether a config may be opened for editing at all.
 */
package com.brirera.shincolle.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Schema-driven configuration model. It talks only to ModConfigSpec metadata,
 * so adding values automatically exposes new rows.
 */
public final class ConfigEditorModel {
    /**
     * Pretty printing spreads lists across lines for editing, and with HTML escaping off
     * characters such as <, > and = stay literal in the draft.
     */
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * path joins the segments with dots, so ["hostileSpawn","enabled"] becomes
     * "hostileSpawn.enabled". current shows the default while the spec is unloaded, so value.get()
     * is only called on a loaded spec.
     */
    public record Entry(ModConfigSpec.ConfigValue<?> value, ModConfigSpec.ValueSpec metadata) {
        public String path() { return String.join(".", value.getPath()); }
        public Object current(ModConfigSpec spec) { return spec.isLoaded() ? value.get() : metadata.getDefault(); }
    }

    private ConfigEditorModel() {}

    public static List<Entry> entries(ModConfigSpec spec) {
        ArrayList<Entry> entries = new ArrayList<>();
        collect(spec, spec.getValues(), entries);
        // Sorting by dotted path gives a stable row order whatever order the underlying maps use,
        // and List.copyOf makes the result unmodifiable.
        entries.sort(Comparator.comparing(Entry::path));
        return List.copyOf(entries);
    }

    /**
     * ConfigValue leaves become entries and nested configs are sections to descend into; any other
     * child is skipped. The metadata is looked up in getSpec() by the same path list, so the cast
     * relies on the spec tree mirroring the value tree.
     */
    private static void collect(ModConfigSpec spec, UnmodifiableConfig node, List<Entry> entries) {
        for (Object child : node.valueMap().values()) {
            if (child instanceof ModConfigSpec.ConfigValue<?> value) {
                entries.add(new Entry(value, (ModConfigSpec.ValueSpec) spec.getSpec().get(value.getPath())));
            } else if (child instanceof UnmodifiableConfig nested) {
                collect(spec, nested, entries);
            }
        }
    }

    /** Server configuration is editable only from a local world. */
    public static boolean canEdit(ModConfig.Type type, boolean loaded, boolean fileBacked, boolean localWorld) {
        // For example, a loaded, file-backed SERVER config in a world that is not local gives
        // false, while the same CLIENT config gives true.
        return loaded && fileBacked && (type != ModConfig.Type.SERVER || localWorld);
    }

    /** Strings and enum names are returned raw; other values are written as JSON. */
    public static String format(Object value) {
        // Strings are returned unquoted so they can be edited as plain text. Enum names match what
        // Enum.valueOf expects in parse. Numbers, booleans and lists go through Gson, so [1,2] is
        // written as a pretty-printed array.
        return value instanceof String text ? text : value instanceof Enum<?> constant ? constant.name() : JSON.toJson(value);
    }

    /** Parses and validates without mutating the live specification. */
    public static Object parse(Entry entry, String draft) {
        try {
            // The default value is the type template, since the draft itself carries no type.
            Object template = entry.metadata().getDefault();
            Object parsed;
            if (template instanceof String) {
                // String drafts are taken verbatim and are not trimmed, so surrounding spaces are
                // kept.
                parsed = draft;
            } else if (template instanceof Enum<?> enumValue) {
                // The lookup is case-sensitive after trimming, and an unknown name throws inside
                // valueOf, which the catch below rewraps.
                parsed = enumValue(enumValue, draft.trim());
            } else {
                try (JsonReader reader = new JsonReader(new StringReader(draft))) {
                    // Strict mode rejects unquoted strings, comments and other relaxed JSON.
                    reader.setLenient(false);
                    parsed = convert(Streams.parse(reader), template);
                    // After one value has been read, any remaining token fails, so "5 6" is
                    // rejected instead of silently yielding 5.
                    if (reader.peek() != JsonToken.END_DOCUMENT) throw new IllegalArgumentException("Trailing input");
                }
            }
            // test checks type and range: an int defined in 0..100 with draft "150" converts to
            // 150 but fails here.
            boolean valid = entry.metadata().test(parsed);
            if (valid && parsed instanceof List<?> list) {
                // An empty list passes only when correct() would leave it unchanged, that is, when
                // the spec would not replace it with something else.
                valid = !list.isEmpty()
                        || Objects.equals(entry.metadata().correct(parsed), parsed);
            }
            if (!valid) throw new IllegalArgumentException("Value does not meet the setting's validation rules");
            return parsed;
        } catch (Exception exception) {
            // Every failure, including runtime errors from Gson, BigDecimal or enum lookup,
            // reaches callers as one exception type that names the path and keeps the cause.
            throw new IllegalArgumentException("Invalid value for " + entry.path(), exception);
        }
    }

    private static Object enumValue(Enum<?> example, String name) {
        return Enum.valueOf(example.getDeclaringClass(), name);
    }

    /**
     * The template's runtime type decides the conversion, and lists recurse element by element.
     */
    private static Object convert(JsonElement json, Object template) {
        if (template instanceof List<?> list) {
            if (!json.isJsonArray()) throw new IllegalArgumentException("Expected an array");
            // Element templates come from the first default element. With an empty default list,
            // "" is used, so elements must then be JSON strings.
            Object element = list.isEmpty() ? "" : list.get(0);
            ArrayList<Object> values = new ArrayList<>();
            for (JsonElement child : json.getAsJsonArray()) values.add(convert(child, element));
            return values;
        }
        if (!json.isJsonPrimitive()) throw new IllegalArgumentException("Expected a scalar");
        JsonPrimitive scalar = json.getAsJsonPrimitive();
        if (template instanceof String && scalar.isString()) return scalar.getAsString();
        if (template instanceof Boolean && scalar.isBoolean()) return scalar.getAsBoolean();
        if (scalar.isNumber()) {
            // The exact conversions throw on fractional or out-of-range numbers: "2.5" and
            // "3000000000" are rejected for an Integer, while "2.0" gives 2.
            if (template instanceof Integer) return scalar.getAsBigDecimal().intValueExact();
            if (template instanceof Long) return scalar.getAsBigDecimal().longValueExact();
            if (template instanceof Double) {
                double number = scalar.getAsDouble();
                // Values beyond double range, such as 1e400, read as Infinity and fall through to
                // the rejection below.
                if (Double.isFinite(number)) return number;
            }
        }
        // Reached on any type mismatch, for example true for an Integer or the quoted "5" for an
        // Integer.
        throw new IllegalArgumentException("Unexpected type");
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void save(ModConfigSpec spec, Entry entry, String draft) {
        // Checked before parsing so that a spec unloaded since the editor opened is never written.
        if (!spec.isLoaded()) throw new IllegalStateException("Config is no longer loaded");
        Object value = parse(entry, draft);
        ((ModConfigSpec.ConfigValue) entry.value()).set(value);
        spec.save();
    }
}
