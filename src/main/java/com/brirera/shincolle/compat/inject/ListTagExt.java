package com.brirera.shincolle.compat.inject;

/**
 * ListTag 的带索引与类型校验的取值方法。
 */
public interface ListTagExt {

    private net.minecraft.class_2499 self() {
        return (net.minecraft.class_2499) this;
    }

    /**
     * No bounds check here, unlike the two getters below.
     */
    default net.minecraft.class_2487 shincolle$getCompoundOrEmpty(int index) {
        return self().method_10602(index);
    }

    default String shincolle$getStringOr(int index, String def) {
        // An out-of-range index or the wrong element type returns def instead of throwing.
        return index >= 0 && index < self().size() && self().method_10534(index) instanceof net.minecraft.class_2519 stringTag
            ? stringTag.method_10714() : def;
    }

    default int shincolle$getIntOr(int index, int def) {
        return index >= 0 && index < self().size() && self().method_10534(index) instanceof net.minecraft.class_2514 numberTag
            ? numberTag.method_10701() : def;
    }
}
