// Stand-in for the game API: one 16x16 column of a level, viewed through the level's blocks; it keeps the
// structure starts and references and the positions marked for post-processing.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess {
    protected final Level level;
    protected final ChunkPos chunkPos;
    private final Map<Structure, StructureStart> starts = new HashMap<>();
    private final Map<Structure, Set<Long>> references = new HashMap<>();
    private final Set<BlockPos> postProcessing = new HashSet<>();

    protected ChunkAccess(Level level, ChunkPos chunkPos) {
        this.level = level;
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() { return chunkPos; }

    public Map<Structure, StructureStart> getAllStarts() { return starts; }

    public void setStartForStructure(Structure structure, StructureStart start) { starts.put(structure, start); }

    public Map<Structure, Set<Long>> getAllReferences() { return references; }

    public void addReferenceForStructure(Structure structure, long startChunk) { references.computeIfAbsent(structure, s -> new HashSet<>()).add(startChunk); }

    public void markPosForPostProcessing(BlockPos pos) { postProcessing.add(pos.immutable()); }

    /** The block entities in this column. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> map = new HashMap<>();
        for (BlockEntity blockEntity : level.blockEntities()) {
            BlockPos pos = blockEntity.getBlockPos();
            if (pos.getX() >> 4 == chunkPos.x && pos.getZ() >> 4 == chunkPos.z) map.put(pos, blockEntity);
        }
        return map;
    }

    /** The 16-block-high sections from the bottom of the level up. */
    public LevelChunkSection[] getSections() {
        LevelChunkSection[] sections = new LevelChunkSection[level.getHeight() >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(level, chunkPos, (level.getMinBuildHeight() >> 4) + i);
        return sections;
    }
}
