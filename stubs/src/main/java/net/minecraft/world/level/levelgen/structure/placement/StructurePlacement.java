// Stand-in for the game API: where in a world a structure set may start.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
    private final int salt;

    protected StructurePlacement(int salt) { this.salt = salt; }

    public int salt() { return salt; }

    /** Whether a structure of the set starts in the chunk. */
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) { return isPlacementChunk(state, chunkX, chunkZ); }

    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);
}
