package com.brirera.shincolle.compat.net;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

/**
 * Client-side networking facade.
 *
 * <p>Delegates to {@code net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking},
 * carrying raw packet bodies in a {@link RawPayload}.
 */
@Environment(EnvType.CLIENT)
public final class ClientPlayNetworking {

    private ClientPlayNetworking() {}

    /** Register a global client-side play-channel handler. The handler
     *  receives the raw {@link FriendlyByteBuf} read out of the matching
     *  {@link RawPayload}. */
    public static boolean registerGlobalReceiver(Identifier channel, PlayChannelHandler handler) {
        // RawPayload.type registers the channel's payload type the first time it sees the channel;
        // later calls reuse the same Type.
        return net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.registerGlobalReceiver(
                RawPayload.type(channel),
                (payload, ctx) -> {
                    // Use the player's connection when a player exists, otherwise the client's
                    // connection. Both can be null, and then read() falls back to
                    // LegacyNbt.registries().
                    ClientPacketListener conn = ctx.player() != null
                            ? ctx.player().connection
                            : ctx.client().getConnection();
                    handler.receive(
                            ctx.client(),
                            conn,
                            payload.read(conn != null ? conn.registryAccess() : null),
                            ctx.responseSender());
                });
    }

    /** Send a C2S packet on the given channel. Caller's
     *  {@link FriendlyByteBuf} contents are copied into a
     *  {@link RawPayload}. No-op when not connected. */
    public static void send(Identifier channel, FriendlyByteBuf buf) {
        // Dropped silently while there is no connection, so packets sent before joining are lost
        // rather than queued.
        if (Minecraft.getInstance().getConnection() == null) return;
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(RawPayload.of(channel, buf));
    }

    /** Lambda shape mirroring {@link ServerPlayNetworking.PlayChannelHandler}
     *  client-side. */
    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(
                Minecraft client,
                ClientPacketListener handler,
                FriendlyByteBuf buf,
                PacketSender responseSender
        );
    }
}
