package com.brirera.shincolle.compat.inject;

/**
 * Only class_5321 may implement this; the cast fails for anything else.
 */
public interface ResourceKeyExt {

    default net.minecraft.class_2960 shincolle$identifier() { return ((net.minecraft.class_5321) this).method_29177(); }
}
