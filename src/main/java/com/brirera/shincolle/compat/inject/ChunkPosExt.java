package com.brirera.shincolle.compat.inject;

/**
 * Both getters cast this, so only ChunkPos may implement this interface.
 */
public interface ChunkPosExt {

    default int shincolle$x() { return ((net.minecraft.world.level.ChunkPos) this).x; }
    default int shincolle$z() { return ((net.minecraft.world.level.ChunkPos) this).z; }
}
