/*
 * Defines a route node that ships travel between: its position, an owner check, previous and next
 * links, and a dwell time. Default hooks aim at the block centre, always allow departure and
 * ignore departures.
 */
package com.brirera.shincolle.blockentity;

import com.brirera.shincolle.entity.PlayableShipEntity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public interface WaypointNode {
    BlockPos nodePosition();

    boolean isOwnedBy(UUID playerId);

    Optional<BlockPos> previous();

    Optional<BlockPos> next();

    int stayTicks();

    void setPreviousNode(BlockPos pos);

    void setNextNode(BlockPos pos);

    default Vec3 navigationTarget() {
        return nodePosition().getCenter();
    }

    /**
     * Always allows a ship to leave unless an implementation overrides it.
     */
    default boolean canDepart(PlayableShipEntity ship) {
        return true;
    }

    default void departed(PlayableShipEntity ship) {
    }
}
