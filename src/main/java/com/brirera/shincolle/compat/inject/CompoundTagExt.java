package com.brirera.shincolle.compat.inject;

/**
 * {@code CompoundTag} 的带默认值取值与 Codec 读写。
 */
public interface CompoundTagExt {

    private net.minecraft.nbt.CompoundTag self() {
        return (net.minecraft.nbt.CompoundTag) this;
    }

    /**
     * Every numeric getter returns def unless contains accepts the key with type 99, so a
     * missing key yields def.
     */
    default int shincolle$getIntOr(String key, int def) {
        return self().contains(key, 99) ? self().getInt(key) : def;
    }

    default long shincolle$getLongOr(String key, long def) {
        return self().contains(key, 99) ? self().getLong(key) : def;
    }

    default float shincolle$getFloatOr(String key, float def) {
        return self().contains(key, 99) ? self().getFloat(key) : def;
    }

    default double shincolle$getDoubleOr(String key, double def) {
        return self().contains(key, 99) ? self().getDouble(key) : def;
    }

    default short shincolle$getShortOr(String key, short def) {
        return self().contains(key, 99) ? self().getShort(key) : def;
    }

    default byte shincolle$getByteOr(String key, byte def) {
        return self().contains(key, 99) ? self().getByte(key) : def;
    }

    default boolean shincolle$getBooleanOr(String key, boolean def) {
        return self().contains(key, 99) ? self().getBoolean(key) : def;
    }

    /**
     * Strings are checked against type 8 instead of 99.
     */
    default String shincolle$getStringOr(String key, String def) {
        return self().contains(key, 8) ? self().getString(key) : def;
    }

    default net.minecraft.nbt.CompoundTag shincolle$getCompoundOrEmpty(String key) {
        return self().getCompound(key);
    }

    default net.minecraft.nbt.ListTag shincolle$getListOrEmpty(String key) {
        // A missing key or a value that is not a ListTag gives a new list not attached to this
        // tag, so adding to it stores nothing.
        net.minecraft.nbt.Tag tag = self().get(key);
        return tag instanceof net.minecraft.nbt.ListTag list ? list : new net.minecraft.nbt.ListTag();
    }

    default <T> java.util.Optional<T> shincolle$read(String key, com.mojang.serialization.Codec<T> codec) {
        net.minecraft.nbt.Tag nbt = self().get(key);
        // An absent key gives empty, and so does a parse failure, because result() drops the
        // error.
        if (nbt == null) {
            return java.util.Optional.empty();
        }
        return codec.parse(net.minecraft.nbt.NbtOps.INSTANCE, nbt).result();
    }

    default <T> void shincolle$store(String key, com.mojang.serialization.Codec<T> codec, T value) {
        // A null value or a failed encode leaves the key untouched, keeping any older value.
        if (value == null) {
            return;
        }
        codec.encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, value).result().ifPresent(nbt -> self().put(key, nbt));
    }
}
