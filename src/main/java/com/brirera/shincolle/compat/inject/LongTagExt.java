package com.brirera.shincolle.compat.inject;

/**
 * Only class_2503 may implement this; the cast fails for anything else.
 */
public interface LongTagExt {

    default long shincolle$longValue() { return ((net.minecraft.class_2503) this).method_10699(); }
}
