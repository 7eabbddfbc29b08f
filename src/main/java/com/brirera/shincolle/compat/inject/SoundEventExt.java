package com.brirera.shincolle.compat.inject;

/**
 * Only SoundEvent may implement this; the cast fails for anything else.
 */
public interface SoundEventExt {

    default net.minecraft.sounds.SoundEvent shincolle$value() { return (net.minecraft.sounds.SoundEvent) this; }
}
