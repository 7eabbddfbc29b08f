package com.brirera.shincolle.compat.inject;

/**
 * Only class_3850 may implement this; the cast fails for anything else.
 */
public interface VillagerDataExt {

    default net.minecraft.class_3852 shincolle$profession() { return ((net.minecraft.class_3850) this).method_16924(); }
}
