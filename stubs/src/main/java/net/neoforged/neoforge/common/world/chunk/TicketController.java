// Stand-in for the NeoForge API: chunk tickets of one mod, kept per level and owner (a block position or an entity UUID).
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public record TicketController(ResourceLocation id, LoadingValidationCallback callback) {
    private static final Map<TicketController, Map<ServerLevel, Map<Object, Set<Long>>>> TICKETS = new HashMap<>();

    public TicketController(ResourceLocation id) { this(id, null); }

    /** Adds or removes the owner's ticket for the chunk; whether anything changed. */
    public boolean forceChunk(ServerLevel level, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return force(level, owner, chunkX, chunkZ, add);
    }

    private synchronized boolean force(ServerLevel level, Object owner, int chunkX, int chunkZ, boolean add) {
        Map<Object, Set<Long>> owners = TICKETS.computeIfAbsent(this, c -> new HashMap<>()).computeIfAbsent(level, l -> new HashMap<>());
        level.getDataStorage().computeIfAbsent(net.minecraft.world.level.ForcedChunksSavedData.factory(), "chunks").setModForced(id, owners);
        long chunk = ChunkPos.asLong(chunkX, chunkZ);
        if (add) return owners.computeIfAbsent(owner, o -> new HashSet<>()).add(chunk);
        Set<Long> chunks = owners.get(owner);
        boolean removed = chunks != null && chunks.remove(chunk);
        if (chunks != null && chunks.isEmpty()) owners.remove(owner);
        return removed;
    }

    /** Lets the mod drop tickets left over from before, as when a level loads. */
    public void validate(ServerLevel level) {
        if (callback == null) return;
        Map<Object, Set<Long>> owners = TICKETS.computeIfAbsent(this, c -> new HashMap<>()).computeIfAbsent(level, l -> new HashMap<>());
        callback.validateTickets(level, new TicketHelper(owners));
    }

    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }
}
