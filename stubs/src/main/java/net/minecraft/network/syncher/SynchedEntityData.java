// Stand-in for the game API: an entity's synched values, with dirty tracking and change notice.
package net.minecraft.network.syncher;

import net.minecraft.network.RegistryFriendlyByteBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_REGISTRY = new HashMap<>();
    private final SyncedDataHolder entity;
    private final DataItem<?>[] itemsById;
    private boolean isDirty;

    SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] itemsById) {
        this.entity = entity;
        this.itemsById = itemsById;
    }

    /** The next free id in the class's hierarchy (ids of super classes come first, as in the game). */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_REGISTRY.containsKey(clazz)) {
            id = ID_REGISTRY.get(clazz) + 1;
        } else {
            id = 0;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_REGISTRY.containsKey(c)) {
                    id = ID_REGISTRY.get(c) + 1;
                    break;
                }
            }
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        ID_REGISTRY.put(clazz, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> key) {
        // An unknown id throws IllegalArgumentException here; the game indexes the array directly,
        // so it gets ArrayIndexOutOfBoundsException or a null item instead.
        DataItem<?> item = key.id() < itemsById.length ? itemsById[key.id()] : null;
        if (item == null) throw new IllegalArgumentException("Unknown data id " + key.id() + " for " + entity.getClass().getName());
        return (DataItem<T>) item;
    }

    public <T> T get(EntityDataAccessor<T> key) { return getItem(key).value; }

    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = getItem(key);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            entity.onSyncedDataUpdated(key);
            item.dirty = true;
            isDirty = true;
        }
    }

    /** The changed values since the last call, or null if none. */
    public List<DataValue<?>> packDirty() {
        if (!isDirty) return null;
        List<DataValue<?>> l = new ArrayList<>();
        for (DataItem<?> item : itemsById) {
            if (item != null && item.dirty) {
                item.dirty = false;
                l.add(item.value());
            }
        }
        isDirty = false;
        return l;
    }

    /** The values that differ from their defaults, or null if none. */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> l = null;
        for (DataItem<?> item : itemsById) {
            if (item != null && !Objects.equals(item.value, item.initialValue)) {
                if (l == null) l = new ArrayList<>();
                l.add(item.value());
            }
        }
        return l;
    }

    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) {
            DataItem<?> item = v.id() < itemsById.length ? itemsById[v.id()] : null;
            // Unknown ids are skipped here; the game indexes the array with no check and fails on
            // them.
            if (item == null) continue;
            assign(item, v);
            entity.onSyncedDataUpdated(item.accessor);
        }
        entity.onSyncedDataUpdated(values);
    }

    @SuppressWarnings("unchecked")
    private static <T> void assign(DataItem<T> item, DataValue<?> v) {
        if (!Objects.equals(v.serializer(), item.accessor.serializer())) throw new IllegalStateException("Invalid entity data item type for field " + item.accessor.id());
        item.value = (T) v.value();
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<Integer, DataItem<?>> items = new HashMap<>();

        public Builder(SyncedDataHolder entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (items.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
            items.put(key.id(), new DataItem<>(key, value));
            return this;
        }

        public SynchedEntityData build() {
            // The array here ends at the highest defined id and gaps stay null; the game sizes it
            // by the ids the entity's class hierarchy defined and throws at build if any is left
            // undefined.
            int max = items.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1);
            DataItem<?>[] array = new DataItem<?>[max + 1];
            items.forEach((k, v) -> array[k] = v);
            return new SynchedEntityData(entity, array);
        }
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        private final T initialValue;
        private boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
            this.dirty = true;
        }

        public DataValue<T> value() { return DataValue.create(accessor, accessor.serializer().copy(value)); }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        /**
         * create keeps the value as given here, while the game's create copies it through the
         * serializer; here DataItem.value does that copy.
         */
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) { return new DataValue<>(accessor.id(), accessor.serializer(), value); }

        @SuppressWarnings("unchecked")
        public void write(RegistryFriendlyByteBuf buf) {
            int type = EntityDataSerializers.getSerializedId(serializer);
            if (type < 0) throw new IllegalStateException("Unknown serializer type " + serializer);
            buf.writeByte(id);
            buf.writeVarInt(type);
            ((net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, T>) serializer.codec()).encode(buf, value);
        }

        public static DataValue<?> read(RegistryFriendlyByteBuf buf, int id) {
            int type = buf.readVarInt();
            EntityDataSerializer<?> s = EntityDataSerializers.getSerializer(type);
            if (s == null) throw new IllegalStateException("Unknown serializer type " + type);
            return read(buf, id, s);
        }

        @SuppressWarnings("unchecked")
        private static <T> DataValue<T> read(RegistryFriendlyByteBuf buf, int id, EntityDataSerializer<T> s) {
            return new DataValue<>(id, s, ((net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, T>) s.codec()).decode(buf));
        }
    }
}
