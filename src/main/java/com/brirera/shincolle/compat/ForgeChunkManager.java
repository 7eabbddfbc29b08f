/*
 * Keeps chunks loaded through the registered SHIP_TICKET type. A Ticket exists only for a
 * ServerLevel and records the chunks it forces. forceChunk adds a radius-2 level ticket only the
 * first time a chunk enters the set, and unforceChunk removes it only if the chunk was recorded,
 * so repeated calls stay balanced. releaseTicket unforces every recorded chunk.
 */
package com.brirera.shincolle.compat;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * ForgeChunkManager shim.
 *
 * Tickets track the chunks they force in their level; each forced chunk adds a
 * SHIP_TICKET of radius 2, which is removed again on unforce or release.
 */
public final class ForgeChunkManager {

    /** Our ship-keepalive ticket type. */
    public static final TicketType SHIP_TICKET = Registry.register(BuiltInRegistries.TICKET_TYPE,
            Identifier.fromNamespaceAndPath("shincolle", "ship"),
            new TicketType(0L, 14));

    /**
     * Calling this before any ticket use forces the static registration to run.
     */
    public static void init() { } // no-op: loading the class registers SHIP_TICKET

    public enum Type { NORMAL, ENTITY }

    public static final class Ticket {
        private final ServerLevel level;
        private final Set<ChunkPos> chunks = new HashSet<>();
        private Entity entity;

        Ticket(ServerLevel level) { this.level = level; }

        public void bindEntity(Entity e) { this.entity = e; }

        public Entity getEntity() { return entity; }
    }

    private ForgeChunkManager() {}

    public static Ticket requestPlayerTicket(Object mod, String player, Level world, Type type) {
        // Client-side or other non-server levels get null, and the force, unforce and release
        // methods all ignore a null ticket.
        return world instanceof ServerLevel sl ? new Ticket(sl) : null;
    }

    public static Ticket requestTicket(Object mod, Level world, Type type) {
        return requestPlayerTicket(mod, null, world, type);
    }

    public static void forceChunk(Ticket ticket, ChunkPos pos) {
        // Set.add returns false for a chunk already held, so a duplicate force adds no second
        // level ticket.
        if (ticket == null || pos == null || !ticket.chunks.add(pos)) return;
        // radius 2 around the forced chunk
        ticket.level.getChunkSource().addTicketWithRadius(SHIP_TICKET, pos, 2);
    }

    public static void unforceChunk(Ticket ticket, ChunkPos pos) {
        if (ticket == null || pos == null || !ticket.chunks.remove(pos)) return;
        ticket.level.getChunkSource().removeTicketWithRadius(SHIP_TICKET, pos, 2);
    }

    public static void releaseTicket(Ticket ticket) {
        if (ticket == null) return;
        // Iterates a copy because unforceChunk removes from the live set, which would otherwise
        // fail during iteration.
        for (ChunkPos p : new java.util.HashSet<>(ticket.chunks)) unforceChunk(ticket, p);
    }
}
