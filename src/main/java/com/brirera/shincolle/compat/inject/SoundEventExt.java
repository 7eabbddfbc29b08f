package com.brirera.shincolle.compat.inject;

/**
 * Only class_3414 may implement this; the cast fails for anything else.
 */
public interface SoundEventExt {

    default net.minecraft.class_3414 shincolle$value() { return (net.minecraft.class_3414) this; }
}
