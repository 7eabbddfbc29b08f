package com.brirera.shincolle.worldgen.terrain;

import net.minecraft.world.level.levelgen.Beardifier;

/** Carries a chunk's terrain shape along with its beardifier. */
public interface ShapeHolder {
    /**
     * The shape only affects its own 16×16 columns and returns zero elsewhere.
     */
    void shincolle$setShape(TerrainShaper.ChunkShape shape);

    /** the beardifier combined with the given shape */
    Beardifier shincolle$withShape(TerrainShaper.ChunkShape shape);
}
