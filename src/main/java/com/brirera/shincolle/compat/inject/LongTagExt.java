package com.brirera.shincolle.compat.inject;

/**
 * Only LongTag may implement this; the cast fails for anything else.
 */
public interface LongTagExt {

    default long shincolle$longValue() { return ((net.minecraft.nbt.LongTag) this).longValue(); }
}
