/*
 * Exposes an item stack through a tag-style interface. By default it reports no tag and no custom
 * name, and writes do nothing. The two helpers are built only on the get, create and set methods.
 */
package com.brirera.shincolle.compat.inject;

public interface ItemStackExt {

    default net.minecraft.nbt.CompoundTag shincolle$getTag() { return null; }
    default boolean shincolle$hasTag() { return false; }
    default void shincolle$setTag(net.minecraft.nbt.CompoundTag tag) {}

    default net.minecraft.nbt.CompoundTag shincolle$getOrCreateTag() { return null; }

    /**
     * Any value under key that is not a compound (type 10) is replaced by a new empty compound.
     * The nested tag is then read back from the parent.
     */
    default net.minecraft.nbt.CompoundTag shincolle$getOrCreateTagElement(String key) {
        net.minecraft.nbt.CompoundTag tag = shincolle$getOrCreateTag();
        if (!tag.contains(key, 10)) {
            tag.put(key, new net.minecraft.nbt.CompoundTag());
        }
        return tag.getCompound(key);
    }

    default void shincolle$removeTagKey(String key) {
        net.minecraft.nbt.CompoundTag tag = shincolle$getTag();
        if (tag == null) return;
        tag.remove(key);
        // Removing the last key clears the whole tag through setTag(null), so no empty tag is left
        // behind.
        if (tag.isEmpty()) {
            shincolle$setTag(null);
        }
    }

    default boolean shincolle$hasCustomHoverName() { return false; }
    default void shincolle$setHoverName(net.minecraft.network.chat.Component name) {}
}
