// Stand-in for the game API: a level's saved data by name, read from and written to <dir>/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    private Path file(String name) { return dataFolder.resolve(name + ".dat"); }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data != null) return data;
        T created = factory.constructor().get();
        set(name, created);
        return created;
    }

    /** Newer shape: the data of this type, read from data/<namespace>/<path>.dat or made new. */
    public <T extends SavedData> T computeIfAbsent(net.minecraft.world.level.saveddata.SavedDataType<T> type) {
        T data = computeIfAbsent(new SavedData.Factory<>(type.constructor(),
                (tag, lookup) -> type.codec().parse(lookup.createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE), tag).getOrThrow(), type.dataFixType()),
                type.id().getNamespace() + "/" + type.id().getPath());
        data.setSavedDataType(type);
        return data;
    }

    @SuppressWarnings("unchecked")
    @Nullable public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && !cache.containsKey(name)) {
            data = readSavedData(factory, name);
            cache.put(name, data);
        }
        return (T) data;
    }

    @Nullable private <T extends SavedData> T readSavedData(SavedData.Factory<T> factory, String name) {
        Path file = file(name);
        if (!Files.exists(file)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            // The stored DataVersion is not read and no data fixing runs, unlike the game.
            return factory.deserializer().apply(root.getCompound("data"), registries);
        } catch (IOException e) {
            // A failed read throws here; the game logs the error and treats the data as absent.
            throw new UncheckedIOException(e);
        }
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes every dirty entry to its file. */
    public void save() {
        cache.forEach((name, data) -> { if (data != null) data.save(file(name), registries); });
    }
}
