package com.brirera.shincolle.entity.task;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.world.chunk.TicketController;

/**
 * The ship's keep-alive force-loading: mode 1 forces only the ship's own chunk, mode 2 also forces the eight
 * neighbours. The chunks are claimed through NeoForge's {@link TicketController} under {@code shincolle:ships}.
 * When the level or owner changes, the previous chunks are released first, so a ship holds between nothing and nine
 * chunks.
 */
public final class ShipChunkLoader {
    /** Controller for the tickets this class issues; entity tickets found when a level loads are dropped. */
    public static final TicketController CONTROLLER = new TicketController(
            ResourceLocation.fromNamespaceAndPath("shincolle", "ships"),
            (level, helper) -> helper.getEntityTickets().keySet().forEach(helper::removeAllTickets));

    /**
     * Packed ChunkPos longs this loader holds a ticket for, all in ticketLevel under ticketOwner.
     */
    private final Set<Long> forced = new HashSet<>();
    private ServerLevel ticketLevel;
    private UUID ticketOwner;

    /** Brings the forced set in line with {@code mode} (0 none, 1 own chunk, 2 the 3x3 around it) for the ship's chunk. */
    public void update(ServerLevel level, UUID owner, ChunkPos center, int mode, boolean eligible) {
        // The release must run before the fields below are overwritten, because it uses the old
        // level and owner. owner must not be null here.
        if (ticketLevel != null && (ticketLevel != level || !owner.equals(ticketOwner))) {
            release(); // The level or owner changed: drop the old tickets first.
        }
        ticketLevel = level;
        ticketOwner = owner;

        Set<Long> desired = new HashSet<>();
        if (eligible && mode > 0) {
            // Mode 2 gives radius 1, a 3x3 of nine chunks. Any other positive mode gives radius 0,
            // one chunk.
            int radius = mode == 2 ? 1 : 0;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    desired.add(ChunkPos.asLong(center.x + dx, center.z + dz));
                }
            }
        }

        // Iterates a copy because forced is modified in the loop. Releasing before forcing keeps
        // the count at nine or fewer.
        for (long id : Set.copyOf(forced)) {
            if (!desired.contains(id)) {
                ChunkPos chunk = new ChunkPos(id);
                // The ticking flag (last argument) must match the one used when the ticket was
                // added, or the ticket is not the one removed.
                CONTROLLER.forceChunk(level, owner, chunk.x, chunk.z, false, true);
                forced.remove(id);
            }
        }
        for (long id : desired) {
            if (!forced.contains(id)) {
                ChunkPos chunk = new ChunkPos(id);
                // The chunk is recorded only if the controller accepted it, so a refused chunk is
                // tried again on the next update.
                if (CONTROLLER.forceChunk(level, owner, chunk.x, chunk.z, true, true)) {
                    forced.add(id);
                }
            }
        }
    }

    public int forcedCount() {
        return forced.size();
    }

    /** Drops every ticket this loader holds. */
    public void release() {
        if (ticketLevel != null) {
            for (long id : Set.copyOf(forced)) {
                ChunkPos chunk = new ChunkPos(id);
                // Uses the stored level and owner, since those are the ones the tickets were
                // issued under.
                CONTROLLER.forceChunk(ticketLevel, ticketOwner, chunk.x, chunk.z, false, true);
            }
        }
        forced.clear();
        ticketLevel = null;
        ticketOwner = null;
    }
}
