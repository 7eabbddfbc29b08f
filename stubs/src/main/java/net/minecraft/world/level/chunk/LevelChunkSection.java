// Stand-in for the game API: a 16x16x16 section of a chunk, viewed through the level's blocks.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final Level level;
    private final ChunkPos chunkPos;
    private final int sectionY;

    public LevelChunkSection(Level level, ChunkPos chunkPos, int sectionY) {
        this.level = level;
        this.chunkPos = chunkPos;
        this.sectionY = sectionY;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return level.getBlockState(new BlockPos(chunkPos.getMinBlockX() + x, (sectionY << 4) + y, chunkPos.getMinBlockZ() + z));
    }

    /** Whether any block of the section passes the test. */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) if (predicate.test(getBlockState(x, y, z))) return true;
        return false;
    }

    public boolean hasOnlyAir() { return !maybeHas(state -> !state.isAir()); }
}
