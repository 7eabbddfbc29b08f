// Stand-in for the game API: the en_us translation table, read from every assets/<ns>/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public abstract class Language {
    private static volatile Language instance;

    public static Language getInstance() {
        if (instance == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
            }
        }
        return instance;
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public net.minecraft.util.FormattedCharSequence getVisualOrder(net.minecraft.network.chat.FormattedText text) {
        return text instanceof net.minecraft.network.chat.Component c ? c.getVisualOrderText()
            : net.minecraft.util.FormattedCharSequence.forward(text.getString(), net.minecraft.network.chat.Style.EMPTY);
    }

    /**
     * Merges the en_us.json of every namespace found on the class path, and the first file read
     * wins a shared key; the game's default language loads only the vanilla en_us file, and mods'
     * language files come in through resource packs instead.
     */
    private static Language loadDefault() {
        Map<String, String> table = new HashMap<>();
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                if ("jar".equals(uri.getScheme())) {
                    try (FileSystem fs = FileSystems.newFileSystem(uri, Map.of())) { read(fs.getPath("/assets"), table); }
                    catch (java.nio.file.FileSystemAlreadyExistsException e) { read(FileSystems.getFileSystem(uri).getPath("/assets"), table); }
                } else {
                    read(Paths.get(uri), table);
                }
            }
        } catch (Exception e) {
            // no translations found: keys are shown as they are
        }
        return new Language() {
            @Override public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }

            @Override public boolean has(String key) { return table.containsKey(key); }
        };
    }

    private static void read(Path assets, Map<String, String> table) throws IOException {
        if (!Files.isDirectory(assets)) return;
        try (Stream<Path> namespaces = Files.list(assets)) {
            for (Path ns : (Iterable<Path>) namespaces::iterator) {
                Path file = ns.resolve("lang").resolve("en_us.json");
                if (!Files.isRegularFile(file)) continue;
                try (Reader r = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
                    JsonElement json = JsonParser.parseReader(r);
                    if (json instanceof JsonObject o) o.entrySet().forEach(e -> table.putIfAbsent(e.getKey(), e.getValue().getAsString()));
                }
            }
        }
    }
}
