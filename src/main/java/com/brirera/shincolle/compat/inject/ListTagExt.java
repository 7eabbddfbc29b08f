/*
 * Reads ListTag elements by index and falls back to def when the index or the element type does
 * not fit.
 */
package com.brirera.shincolle.compat.inject;

/**
 * ListTag 的带索引与类型校验的取值方法。
 */
public interface ListTagExt {

    private net.minecraft.nbt.ListTag self() {
        return (net.minecraft.nbt.ListTag) this;
    }

    default net.minecraft.nbt.CompoundTag shincolle$getCompoundOrEmpty(int index) {
        return self().getCompound(index);
    }

    /**
     * Both the size check and the type check give def. For example, index 3 on a three-element
     * list, or an int element, returns def.
     */
    default String shincolle$getStringOr(int index, String def) {
        return index >= 0 && index < self().size() && self().get(index) instanceof net.minecraft.nbt.StringTag stringTag
            ? stringTag.getAsString() : def;
    }

    /**
     * Any NumericTag element is accepted and converted with intValue.
     */
    default int shincolle$getIntOr(int index, int def) {
        return index >= 0 && index < self().size() && self().get(index) instanceof net.minecraft.nbt.NumericTag numberTag
            ? numberTag.intValue() : def;
    }
}
