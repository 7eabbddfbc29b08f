/*
 * Maps a roster slot to a loaded, living PlayableShipEntity owned by the given admiral, and
 * reports why when it cannot. resolveMember checks in a fixed order: empty slot, entity absent or
 * dead in this level, entity of another type, then owner differs. Only the final RESOLVED case
 * carries the ship. resolveFleet applies this check to all six slots of one fleet.
 */
package com.brirera.shincolle.player;

import com.brirera.shincolle.entity.PlayableShipEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Read-only resolver from a logical roster slot to a currently loaded commanded ship entity.
 * Resolution never creates, loads, heals, spawns, or migrates a vanilla entity.
 */
public final class FleetEntityResolver {
    private FleetEntityResolver() {}

    public enum Status { EMPTY, NOT_LOADED, NOT_PLAYABLE_SHIP, OWNER_MISMATCH, RESOLVED }

    public record Resolution(Status status, UUID memberId,
                             com.brirera.shincolle.entity.PlayableShipEntity ship) {
        public Optional<com.brirera.shincolle.entity.PlayableShipEntity> resolvedShip() {
            return Optional.ofNullable(ship);
        }
    }

    public static Resolution resolveMember(ServerLevel level, AdmiralFleetRoster roster, UUID ownerId,
                                           int fleet, int slot) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(roster, "roster");
        Optional<UUID> memberId = roster.member(fleet, slot);
        // An out-of-range fleet or slot also lands here, since roster.member returns empty for it.
        if (memberId.isEmpty()) return new Resolution(Status.EMPTY, null, null);
        // ServerLevel.getEntity finds only entities currently loaded in this level, so ships
        // elsewhere report NOT_LOADED.
        Entity entity = level.getEntity(memberId.get());
        if (entity == null || !entity.isAlive()) {
            return new Resolution(Status.NOT_LOADED, memberId.get(), null);
        }
        if (!(entity instanceof com.brirera.shincolle.entity.PlayableShipEntity ship)) {
            return new Resolution(Status.NOT_PLAYABLE_SHIP, memberId.get(), null);
        }
        // A null ownerId never matches, so a living ship of the right type then reports
        // OWNER_MISMATCH.
        if (ownerId == null || !ownerId.equals(ship.getOwnerUUID())) {
            return new Resolution(Status.OWNER_MISMATCH, memberId.get(), null);
        }
        return new Resolution(Status.RESOLVED, memberId.get(), ship);
    }

    public static List<Resolution> resolveFleet(ServerLevel level, AdmiralFleetRoster roster, UUID ownerId,
                                                int fleet) {
        List<Resolution> result = new ArrayList<>(AdmiralFleetRoster.SLOTS_PER_FLEET);
        for (int slot = 0; slot < AdmiralFleetRoster.SLOTS_PER_FLEET; slot++) {
            result.add(resolveMember(level, roster, ownerId, fleet, slot));
        }
        // Always holds six entries in slot order, in an unmodifiable list.
        return List.copyOf(result);
    }
}
