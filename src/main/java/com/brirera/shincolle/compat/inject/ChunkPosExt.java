package com.brirera.shincolle.compat.inject;

/**
 * Both getters cast this, so only class_1923 may implement this interface.
 */
public interface ChunkPosExt {

    default int shincolle$x() { return ((net.minecraft.class_1923) this).field_9181; }
    default int shincolle$z() { return ((net.minecraft.class_1923) this).field_9180; }
}
