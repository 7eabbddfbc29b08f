// Stand-in for the game API: data kept per level in its own file, written when marked dirty.
package net.minecraft.world.level.saveddata;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    /** Newer shape: the type whose codec writes this data (set by the storage that holds it), else null. */
    private SavedDataType<?> savedDataType;

    /** Older shape: overridden by data written field by field; newer data is written with its type's codec. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        if (savedDataType == null) throw new IllegalStateException(getClass().getName() + " has neither save(CompoundTag, Provider) nor a SavedDataType");
        net.minecraft.nbt.Tag encoded = (net.minecraft.nbt.Tag) ((com.mojang.serialization.Codec) savedDataType.codec())
                .encodeStart(registries.createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE), this).getOrThrow();
        if (encoded instanceof CompoundTag compound) tag.merge(compound);
        return tag;
    }

    /** Host side: the storage records the newer type this data was made by. */
    public void setSavedDataType(SavedDataType<?> type) { savedDataType = type; }

    public void setDirty() { setDirty(true); }

    public void setDirty(boolean dirty) { this.dirty = dirty; }

    /** Writes {data, DataVersion} to the file when dirty, then clears the flag. */
    public void save(Path file, HolderLookup.Provider registries) {
        if (!dirty) return;
        CompoundTag root = new CompoundTag();
        root.put("data", save(new CompoundTag(), registries));
        root.putInt("DataVersion", 3955);
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        dirty = false;
    }

    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer, @Nullable Object type) {}
}
