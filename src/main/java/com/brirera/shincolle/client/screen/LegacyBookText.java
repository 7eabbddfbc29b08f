/*
 * Loads book strings from a per-language .lang resource in the shincolle namespace and returns
 * cleaned values by key suffix. get calls ensureLoaded, which rereads the English map and the
 * current-language map whenever the game's language code changes. read opens the resource and
 * hands it to parse, which joins wrapped lines into one value per book key.
 */
package com.brirera.shincolle.client.screen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/** Language-aware loader for the legacy book text, falling back to English. */
final class LegacyBookText {
    private static final String PREFIX = "gui.shincolle:book.";
    private static String loadedLanguage;
    private static Map<String, String> localized = Map.of();
    private static Map<String, String> english = Map.of();

    private LegacyBookText() {}

    static String get(String suffix) {
        ensureLoaded();
        String key = PREFIX + suffix;
        // Lookup order is current language, then English, then the empty string, so a missing key
        // renders as nothing instead of failing.
        return clean(localized.getOrDefault(key, english.getOrDefault(key, "")));
    }

    private static void ensureLoaded() {
        Minecraft minecraft = Minecraft.getInstance();
        String language = minecraft.options.languageCode.toLowerCase(Locale.ROOT);
        // The cache check uses the lowercased code; loadedLanguage starts null, so the first call
        // always loads.
        if (language.equals(loadedLanguage)) return;
        english = read(minecraft, "en_us");
        // Under en_us both fields share one map instead of reading the file twice.
        localized = language.equals("en_us") ? english : read(minecraft, language);
        loadedLanguage = language;
    }

    private static Map<String, String> read(Minecraft minecraft, String language) {
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("shincolle", "book/" + language + ".lang");
        try (var reader = new BufferedReader(new InputStreamReader(minecraft.getResourceManager().getResource(location).orElseThrow().open(), StandardCharsets.UTF_8))) {
            return parse(reader);
        } catch (IOException | RuntimeException ignored) {
            return Map.of();
        }
    }

    static Map<String, String> parse(BufferedReader reader) throws IOException {
        Map<String, String> values = new HashMap<>();
        String currentKey = null;
        StringBuilder currentValue = new StringBuilder();
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.startsWith(PREFIX) && line.contains("=")) {
                if (currentKey != null) values.put(currentKey, currentValue.toString());
                int equals = line.indexOf('=');
                currentKey = line.substring(0, equals);
                currentValue = new StringBuilder(line.substring(equals + 1));
            } else if (line.matches("^[A-Za-z0-9_.:-]+=.*")) {
                // any other key ends the current book entry
                if (currentKey != null) values.put(currentKey, currentValue.toString());
                currentKey = null;
                currentValue = new StringBuilder();
            } else if (currentKey != null && !line.startsWith("#") && !line.isBlank()) {
                // Continuation lines are stripped and joined with no separator: "=Hi" followed by
                // "  there" gives "Hithere".
                currentValue.append(line.strip());
            }
        }
        // Stores the last entry, since no following key line ends it.
        if (currentKey != null) values.put(currentKey, currentValue.toString());
        return Map.copyOf(values);
    }

    private static String clean(String value) {
        // Drops two-character § formatting codes, then turns %% into a single %.
        return value.replaceAll("§[0-9A-FK-ORa-fk-or]", "").replace("%%", "%").strip();
    }
}
