// Stand-in for the game API: binds tags from data/<ns>/tags/<registry>/<name>.json on the class path, then from the
// selected data packs' tags/<registry>/ files, each merged as a data-pack load does
// (plus the vanilla tags the mod reads, as the stand-in ships no vanilla tag files).
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class TagLoader {
    /**
     * Only a few tags get built-in members here, and mineable/pickaxe lists just stone and
     * cobblestone, where the game's own tag data lists many more blocks.
     */
    private static final Map<String, List<String>> VANILLA = Map.ofEntries(
        Map.entry("fluid:minecraft:water", List.of("minecraft:water", "minecraft:flowing_water")),
        Map.entry("fluid:minecraft:lava", List.of("minecraft:lava", "minecraft:flowing_lava")),
        Map.entry("block:minecraft:mineable/pickaxe", List.of("minecraft:stone", "minecraft:cobblestone")),
        Map.entry("block:minecraft:iron_ores", List.of("minecraft:iron_ore", "minecraft:deepslate_iron_ore")),
        Map.entry("block:minecraft:coal_ores", List.of("minecraft:coal_ore", "minecraft:deepslate_coal_ore")),
        Map.entry("block:minecraft:copper_ores", List.of("minecraft:copper_ore", "minecraft:deepslate_copper_ore")),
        Map.entry("block:minecraft:gold_ores", List.of("minecraft:gold_ore", "minecraft:nether_gold_ore", "minecraft:deepslate_gold_ore")),
        Map.entry("block:minecraft:redstone_ores", List.of("minecraft:redstone_ore", "minecraft:deepslate_redstone_ore")),
        Map.entry("block:minecraft:lapis_ores", List.of("minecraft:lapis_ore", "minecraft:deepslate_lapis_ore")),
        Map.entry("block:minecraft:diamond_ores", List.of("minecraft:diamond_ore", "minecraft:deepslate_diamond_ore")),
        Map.entry("block:minecraft:emerald_ores", List.of("minecraft:emerald_ore", "minecraft:deepslate_emerald_ore")));

    private TagLoader() {}

    /** Binds the tags of every registry the access holds (built-in ones and data-driven ones made so far). */
    public static void bindAll(RegistryAccess access, PackRepository packs) {
        List<PackResources> selected = packs.getSelectedIds().stream().map(id -> packs.getPack(id).open()).toList();
        access.registries().forEach(r -> {
            if (r instanceof MappedRegistry<?> m) bind(m, selected);
        });
        selected.forEach(PackResources::close);
    }

    public static <T> void bind(MappedRegistry<T> registry) { bind(registry, List.of()); }

    /** Reads the registry's tag files, then the packs' ones, and binds each tag's members (unknown ids are skipped). */
    private static <T> void bind(MappedRegistry<T> registry, List<PackResources> packs) {
        String dir = Registries.tagsDirPath(registry.key());
        Map<ResourceLocation, List<String>> raw = new HashMap<>();
        VANILLA.forEach((k, v) -> {
            if (k.startsWith(registry.key().location().getPath() + ":")) raw.put(ResourceLocation.parse(k.substring(k.indexOf(':') + 1)), new ArrayList<>(v));
        });
        try {
            Enumeration<URL> roots = TagLoader.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                if ("jar".equals(uri.getScheme())) {
                    FileSystem fs;
                    try { fs = FileSystems.newFileSystem(uri, Map.of()); } catch (java.nio.file.FileSystemAlreadyExistsException e) { fs = FileSystems.getFileSystem(uri); }
                    read(fs.getPath("/data"), dir, raw);
                } else {
                    read(Paths.get(uri), dir, raw);
                }
            }
            for (PackResources pack : packs) for (String ns : pack.getNamespaces(PackType.SERVER_DATA)) {
                pack.listResources(PackType.SERVER_DATA, ns, dir, (file, in) -> {
                    try (Reader r = new InputStreamReader(in.get(), StandardCharsets.UTF_8)) {
                        merge(ResourceLocation.fromNamespaceAndPath(ns, file.getPath().substring(dir.length() + 1, file.getPath().length() - 5)), r, raw);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read tags of " + registry.key().location(), e);
        }
        for (ResourceLocation id : raw.keySet()) {
            List<Holder<T>> members = new ArrayList<>();
            // Ids that match no registry entry are dropped silently, whether the entry is marked
            // required or not, unlike the game, which fails to load a tag whose required entries
            // are missing.
            for (ResourceLocation m : resolve(id, raw, new LinkedHashSet<>())) registry.getHolder(m).ifPresent(members::add);
            registry.bindTag(TagKey.create(registry.key(), id), members);
        }
    }

    private static Set<ResourceLocation> resolve(ResourceLocation tag, Map<ResourceLocation, List<String>> raw, Set<ResourceLocation> seen) {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        if (!seen.add(tag)) return out;
        for (String v : raw.getOrDefault(tag, List.of())) {
            if (v.startsWith("#")) out.addAll(resolve(ResourceLocation.parse(v.substring(1)), raw, seen));
            else out.add(ResourceLocation.parse(v));
        }
        return out;
    }

    private static void read(Path data, String dir, Map<ResourceLocation, List<String>> raw) throws IOException {
        if (!Files.isDirectory(data)) return;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path ns : (Iterable<Path>) namespaces::iterator) {
                Path tags = ns.resolve(dir);
                if (!Files.isDirectory(tags)) continue;
                try (Stream<Path> files = Files.walk(tags)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        String rel = tags.relativize(f).toString().replace('\\', '/');
                        if (!rel.endsWith(".json")) continue;
                        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(ns.getFileName().toString().replace("/", ""), rel.substring(0, rel.length() - 5));
                        try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                            merge(id, r, raw);
                        }
                    }
                }
            }
        }
    }

    /** One tag file: its values join the tag's (all of them replaced first when it says "replace"). */
    private static void merge(ResourceLocation id, Reader r, Map<ResourceLocation, List<String>> raw) {
        JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
        List<String> values = raw.computeIfAbsent(id, k -> new ArrayList<>());
        if (o.has("replace") && o.get("replace").getAsBoolean()) values.clear();
        for (JsonElement e : o.getAsJsonArray("values")) values.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString());
    }
}
