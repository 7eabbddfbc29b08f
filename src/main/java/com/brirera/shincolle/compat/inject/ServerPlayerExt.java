package com.brirera.shincolle.compat.inject;

public interface ServerPlayerExt {

    /**
     * Casts to class_3222 and reads through field_13974, so both must hold.
     */
    default net.minecraft.class_1934 shincolle$gameMode() { return ((net.minecraft.class_3222) this).field_13974.method_14257(); }
}
