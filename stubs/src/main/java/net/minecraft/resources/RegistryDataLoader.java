// Stand-in for the game API: loads the world-generation data the game reads into its data-driven registries:
// data/<ns>/worldgen/structure/*.json (decoded by the codec of the structure type they name) and
// data/<ns>/worldgen/structure_set/*.json (random-spread placements of those structures) and data/<ns>/dimension/*.json. Class-path folders only.
package net.minecraft.resources;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;

public final class RegistryDataLoader {
    private RegistryDataLoader() {}

    public static void loadWorldgen(RegistryAccess access) {
        Registry<Structure> structures = access.registryOrThrow(Registries.STRUCTURE);
        Registry<StructureSet> sets = access.registryOrThrow(Registries.STRUCTURE_SET);
        read("worldgen/structure", (id, json) -> {
            // An unknown structure type, an unresolved structure or a set left with no entries is
            // skipped silently in this stub, while the game's registry loading reports such data
            // as an error.
            var type = BuiltInRegistries.STRUCTURE_TYPE.get(ResourceLocation.parse(json.get("type").getAsString()));
            if (type != null) structures.register(ResourceKey.create(Registries.STRUCTURE, id), type.codec().codec().parse(JsonOps.INSTANCE, json).getOrThrow());
        });
        read("worldgen/structure_set", (id, json) -> {
            List<StructureSet.StructureSelectionEntry> entries = new ArrayList<>();
            json.getAsJsonArray("structures").forEach(e -> structures.getHolder(ResourceLocation.parse(e.getAsJsonObject().get("structure").getAsString()))
                    .ifPresent(h -> entries.add(new StructureSet.StructureSelectionEntry(h, e.getAsJsonObject().get("weight").getAsInt()))));
            // Every set gets a linear random-spread placement in this stub, whatever its
            // spread_type or placement type says, unlike the game, which decodes the placement
            // from its JSON.
            JsonObject p = json.getAsJsonObject("placement");
            if (!entries.isEmpty()) sets.register(ResourceKey.create(Registries.STRUCTURE_SET, id), new StructureSet(entries,
                    new RandomSpreadStructurePlacement(p.get("spacing").getAsInt(), p.get("separation").getAsInt(), RandomSpreadType.LINEAR, p.get("salt").getAsInt())));
        });
    }

    /** data/<ns>/dimension/*.json: the levels the server holds besides the overworld (empty, like it). */
    public static void dimensions(java.util.function.Consumer<ResourceKey<net.minecraft.world.level.Level>> sink) {
        read("dimension", (id, json) -> sink.accept(ResourceKey.create(Registries.DIMENSION, id)));
    }

    /** Each json file under data/<namespace>/<dir> of the class path's data folders, by id (its path below dir). */
    public static void read(String dir, BiConsumer<ResourceLocation, JsonObject> sink) {
        try {
            Enumeration<URL> roots = RegistryDataLoader.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                // Only data folders on the file system are read in this stub; data folders packed
                // inside jars are skipped.
                if (!"file".equals(root.getProtocol())) continue;
                Path data = Paths.get(root.toURI());
                try (Stream<Path> namespaces = Files.list(data)) {
                    for (Path ns : namespaces.toList()) {
                        Path folder = ns.resolve(dir);
                        if (!Files.isDirectory(folder)) continue;
                        try (Stream<Path> files = Files.walk(folder)) {
                            for (Path f : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                                String name = folder.relativize(f).toString().replace(f.getFileSystem().getSeparator(), "/");
                                sink.accept(ResourceLocation.fromNamespaceAndPath(ns.getFileName().toString(), name.substring(0, name.length() - 5)),
                                        JsonParser.parseString(Files.readString(f)).getAsJsonObject());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read " + dir, e);
        }
    }
}
