// Stand-in for the game API: an item's default components with a stack's own changes on top.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.jetbrains.annotations.Nullable;

public final class PatchedDataComponentMap implements DataComponentMap {
    private final DataComponentMap prototype;
    private final Map<DataComponentType<?>, Optional<?>> patch;

    public PatchedDataComponentMap(DataComponentMap prototype) { this(prototype, new LinkedHashMap<>()); }

    private PatchedDataComponentMap(DataComponentMap prototype, Map<DataComponentType<?>, Optional<?>> patch) {
        this.prototype = prototype;
        this.patch = patch;
    }

    @SuppressWarnings("unchecked")
    @Override @Nullable public <T> T get(DataComponentType<? extends T> type) {
        Optional<?> changed = patch.get(type);
        return changed != null ? (T) changed.orElse(null) : prototype.get(type);
    }

    /** Sets the value (null removes it); returns the previous value. */
    @Nullable public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        @SuppressWarnings("unchecked") T old = (T) get(type);
        Object base = prototype.get(type);
        if (java.util.Objects.equals(base, value)) patch.remove(type);
        else patch.put(type, Optional.ofNullable(value));
        return old;
    }

    @Nullable public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (prototype.has(type)) patch.put(type, Optional.empty()); else patch.remove(type);
        return old;
    }

    public DataComponentPatch asPatch() { return patch.isEmpty() ? DataComponentPatch.EMPTY : new DataComponentPatch(new LinkedHashMap<>(patch)); }

    @Override public Set<DataComponentType<?>> keySet() {
        Set<DataComponentType<?>> keys = new LinkedHashSet<>(prototype.keySet());
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.entrySet())
            if (entry.getValue().isPresent()) keys.add(entry.getKey()); else keys.remove(entry.getKey());
        return keys;
    }

    public PatchedDataComponentMap copy() { return new PatchedDataComponentMap(prototype, new LinkedHashMap<>(patch)); }

    @Override public boolean equals(Object o) { return o instanceof PatchedDataComponentMap m && m.prototype.equals(prototype) && m.patch.equals(patch); }

    @Override public int hashCode() { return prototype.hashCode() * 31 + patch.hashCode(); }
}
