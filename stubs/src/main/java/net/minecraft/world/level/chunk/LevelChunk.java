// Stand-in for the game API: a loaded chunk of a level (every chunk is loaded in the host).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
    public LevelChunk(Level level, ChunkPos pos) { super(level, pos); }
}
