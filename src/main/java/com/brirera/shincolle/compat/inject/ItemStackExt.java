package com.brirera.shincolle.compat.inject;

public interface ItemStackExt {

    /**
     * With these defaults, getTag and getOrCreateTag return null and setTag does nothing.
     */
    default net.minecraft.class_2487 shincolle$getTag() { return null; }
    default boolean shincolle$hasTag() { return false; }
    default void shincolle$setTag(net.minecraft.class_2487 tag) {}

    default net.minecraft.class_2487 shincolle$getOrCreateTag() { return null; }

    /**
     * Requires getOrCreateTag to return non-null. The default above would throw
     * NullPointerException here.
     */
    default net.minecraft.class_2487 shincolle$getOrCreateTagElement(String key) {
        net.minecraft.class_2487 tag = shincolle$getOrCreateTag();
        if (!tag.method_10573(key, 10)) {
            tag.method_10566(key, new net.minecraft.class_2487());
        }
        return tag.method_10562(key);
    }

    default void shincolle$removeTagKey(String key) {
        net.minecraft.class_2487 tag = shincolle$getTag();
        if (tag == null) return;
        tag.method_10551(key);
        // Once the last key is gone, the tag is set to null rather than left empty.
        if (tag.method_33133()) {
            shincolle$setTag(null);
        }
    }

    default boolean shincolle$hasCustomHoverName() { return false; }
    default void shincolle$setHoverName(net.minecraft.class_2561 name) {}
}
