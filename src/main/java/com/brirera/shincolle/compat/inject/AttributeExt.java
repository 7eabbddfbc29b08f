package com.brirera.shincolle.compat.inject;

public interface AttributeExt {

    /**
     * Only valid when mixed into class_1320; any other implementor throws ClassCastException.
     */
    default net.minecraft.class_1320 shincolle$value() {
        return (net.minecraft.class_1320) this;
    }
}
