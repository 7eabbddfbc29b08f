package com.brirera.shincolle.compat.inject;

/**
 * Only ResourceKey may implement this; the cast fails for anything else.
 */
public interface ResourceKeyExt {

    default net.minecraft.resources.Identifier shincolle$identifier() { return ((net.minecraft.resources.ResourceKey) this).identifier(); }
}
