package com.brirera.shincolle.legacy;

import com.brirera.shincolle.compat.net.RawPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Shared step of the legacy tests: what the server writes to a player's connection. */
final class Legacy {
    private Legacy() {}

    /** Runs the action and returns the bodies the server wrote to the player on the channel (the player's client still gets them). */
    static List<FriendlyByteBuf> sent(ServerPlayer player, Identifier channel, Runnable action) {
        List<FriendlyByteBuf> bodies = new ArrayList<>();
        player.connection.getConnection().setReceiver(packet -> {
            if (packet instanceof ClientboundCustomPayloadPacket c && c.payload() instanceof RawPayload raw && raw.type().id().equals(channel))
                bodies.add(raw.read(null));
            NetworkRegistry.receiveOnClient(player, packet);
        });
        try {
            action.run();
        } finally {
            player.connection.getConnection().setReceiver(packet -> NetworkRegistry.receiveOnClient(player, packet));
        }
        return bodies;
    }
}
