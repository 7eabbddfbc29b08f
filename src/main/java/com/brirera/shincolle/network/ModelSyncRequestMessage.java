/*
 * A client request asking the server to resend a nearby ship's secondary emotion. Optional
 * diagnostic logging is included.
 */
package com.brirera.shincolle.network;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.mojang.logging.LogUtils;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ModelSyncRequestMessage(int entityId) {

    public ModelSyncRequestMessage {
        // This check also runs during decode, so a negative id read from the buffer throws instead
        // of building a message.
        if (entityId < 0) {
            throw new IllegalArgumentException("Negative entity id");
        }
    }

    public void encode(final FriendlyByteBuf buffer) {
        buffer.writeVarInt(entityId);
    }

    public static ModelSyncRequestMessage decode(final FriendlyByteBuf buffer) {
        return new ModelSyncRequestMessage(buffer.readVarInt());
    }

    void handle(final IPayloadContext context) {
        final ServerPlayer player = (ServerPlayer) context.player();
        if (player != null) {
            apply(player);
        }
    }

    /**
     * Only ships within 64 blocks (4096 squared) are answered; otherwise it returns false.
     */
    public boolean apply(final ServerPlayer player) {
        if (!(player.level().getEntity(entityId) instanceof PlayableShipEntity ship)
            || player.distanceToSqr(ship) > 64.0 * 64.0) {
            return false;
        }
        // Boolean.getBoolean reads a JVM system property and is true only when that property
        // equals "true".
        if (Boolean.getBoolean("shincolle.faceDiagnostics")) {
            LogUtils.getLogger().info(
                "MODEL_SYNC_REQUEST entity={} tick={} requester={}",
                ship.getUUID(), ship.tickCount, player.getUUID()
            );
        }
        // Syncs the current value with itself, which pushes the ship's present emotion out again.
        ship.syncSecondaryEmotion(ship.secondaryEmotion());
        return true;
    }
}
