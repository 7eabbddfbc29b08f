package com.brirera.shincolle.compat.inject;

/**
 * {@code CompoundTag} 的带默认值取值与 Codec 读写。
 */
public interface CompoundTagExt {

    private net.minecraft.class_2487 self() {
        return (net.minecraft.class_2487) this;
    }

    /**
     * Every numeric getter returns def unless method_10573 accepts the key with type 99, so a
     * missing key yields def.
     */
    default int shincolle$getIntOr(String key, int def) {
        return self().method_10573(key, 99) ? self().method_10550(key) : def;
    }

    default long shincolle$getLongOr(String key, long def) {
        return self().method_10573(key, 99) ? self().method_10537(key) : def;
    }

    default float shincolle$getFloatOr(String key, float def) {
        return self().method_10573(key, 99) ? self().method_10583(key) : def;
    }

    default double shincolle$getDoubleOr(String key, double def) {
        return self().method_10573(key, 99) ? self().method_10574(key) : def;
    }

    default short shincolle$getShortOr(String key, short def) {
        return self().method_10573(key, 99) ? self().method_10568(key) : def;
    }

    default byte shincolle$getByteOr(String key, byte def) {
        return self().method_10573(key, 99) ? self().method_10571(key) : def;
    }

    default boolean shincolle$getBooleanOr(String key, boolean def) {
        return self().method_10573(key, 99) ? self().method_10577(key) : def;
    }

    /**
     * Strings are checked against type 8 instead of 99.
     */
    default String shincolle$getStringOr(String key, String def) {
        return self().method_10573(key, 8) ? self().method_10558(key) : def;
    }

    default net.minecraft.class_2487 shincolle$getCompoundOrEmpty(String key) {
        return self().method_10562(key);
    }

    default net.minecraft.class_2499 shincolle$getListOrEmpty(String key) {
        // A missing key or a value that is not a class_2499 gives a new list not attached to this
        // tag, so adding to it stores nothing.
        net.minecraft.class_2520 tag = self().method_10580(key);
        return tag instanceof net.minecraft.class_2499 list ? list : new net.minecraft.class_2499();
    }

    default <T> java.util.Optional<T> shincolle$read(String key, com.mojang.serialization.Codec<T> codec) {
        net.minecraft.class_2520 nbt = self().method_10580(key);
        // An absent key gives empty, and so does a parse failure, because result() drops the
        // error.
        if (nbt == null) {
            return java.util.Optional.empty();
        }
        return codec.parse(net.minecraft.class_2509.field_11560, nbt).result();
    }

    default <T> void shincolle$store(String key, com.mojang.serialization.Codec<T> codec, T value) {
        // A null value or a failed encode leaves the key untouched, keeping any older value.
        if (value == null) {
            return;
        }
        codec.encodeStart(net.minecraft.class_2509.field_11560, value).result().ifPresent(nbt -> self().method_10566(key, nbt));
    }
}
