// Stand-in for the game API: a server level's chunk source; here it keeps the chunk tickets (every chunk is loaded).
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    private final ServerLevel level;
    private final Map<TicketType, Map<Long, Integer>> tickets = new HashMap<>();

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    public ServerLevel getLevel() { return level; }

    private final net.minecraft.world.level.chunk.ChunkGenerator generator = new net.minecraft.world.level.chunk.ChunkGenerator();

    /** The level's generator (the host's generates no terrain). */
    public net.minecraft.world.level.chunk.ChunkGenerator getGenerator() { return generator; }

    private net.minecraft.world.level.levelgen.RandomState randomState;

    public synchronized net.minecraft.world.level.levelgen.RandomState randomState() {
        if (randomState == null) randomState = new net.minecraft.world.level.levelgen.RandomState(level.getSeed(), generator.getSeaLevel());
        return randomState;
    }

    /** The structure sets registered for the level's world, placed by its seed. */
    public net.minecraft.world.level.chunk.ChunkGeneratorStructureState getGeneratorState() {
        return new net.minecraft.world.level.chunk.ChunkGeneratorStructureState(level.getSeed(), level.registryAccess()
                .registryOrThrow(net.minecraft.core.registries.Registries.STRUCTURE_SET).holders().map(h -> (net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.StructureSet>) h).toList());
    }

    /** The chunk if loaded (every chunk is, here). */
    public net.minecraft.world.level.chunk.LevelChunk getChunkNow(int chunkX, int chunkZ) { return level.getChunk(chunkX, chunkZ); }

    public synchronized void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.computeIfAbsent(type, t -> new HashMap<>()).merge(pos.toLong(), radius, Math::max);
    }

    public synchronized void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        Map<Long, Integer> chunks = tickets.get(type);
        if (chunks != null && chunks.remove(pos.toLong()) != null && chunks.isEmpty()) tickets.remove(type);
    }
}
