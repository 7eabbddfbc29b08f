package com.brirera.shincolle.particle;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Spawns a client emote bubble attached to an entity.
 */
public final class EmotionParticles {

    private EmotionParticles() {}

    /**
     * Sends an emote attached to {@code host} to every player within range.
     *
     * @param level        sending dimension
     * @param host         the entity the emote sits above
     * @param emotion      the symbol to draw
     * @param ambRange     per-player gate, block radius
     * @param broadcastOrigin the position the range gate measures from
     */
    public static void send(ServerLevel level, Entity host, ShipEmotion emotion,
                            float height, int entityType, double ambRange, Vec3 broadcastOrigin) {
        EmotionParticleOptions options = EmotionParticleOptions.attached(
                emotion, host, height, entityType);
        // Squared distances avoid a square root: range 64 compares against 4096. A negative range
        // squares to the same positive value.
        double rangeSq = ambRange * ambRange;
        for (ServerPlayer player : level.players()) {
            // Range is measured from broadcastOrigin, not the host, though the particle is placed
            // at the host.
            if (player.position().distanceToSqr(broadcastOrigin) <= rangeSq) {
                // The force flag widens the server's own distance cut-off. This sends exactly one
                // particle at the host, with no spread and no speed.
                level.sendParticles(player, options, true, host.getX(),
                        host.getY(), host.getZ(), 1, 0, 0, 0, 0);
            }
        }
    }
}
