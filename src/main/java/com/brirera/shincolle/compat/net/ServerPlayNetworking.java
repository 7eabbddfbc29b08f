package com.brirera.shincolle.compat.net;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Server-side networking facade.
 *
 * <p>Delegates to {@code net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking},
 * carrying raw packet bodies in a {@link RawPayload}.
 */
public final class ServerPlayNetworking {

    private ServerPlayNetworking() {}

    /** Register a global server-side play-channel handler. The handler
     *  receives the raw {@link FriendlyByteBuf} read out of the matching
     *  {@link RawPayload} — see
     *  {@link SimpleNetworkWrapper#registerServerReceiver}. */
    public static boolean registerGlobalReceiver(Identifier channel, PlayChannelHandler handler) {
        // Bodies are decoded with the server's registry access. ctx.player() is dereferenced with
        // no null check.
        return net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.registerGlobalReceiver(
                RawPayload.type(channel),
                (payload, ctx) -> handler.receive(
                        ctx.server(),
                        ctx.player(),
                        ctx.player().connection,
                        payload.read(ctx.server().registryAccess()),
                        ctx.responseSender()));
    }

    public static void send(ServerPlayer player, Identifier channel, FriendlyByteBuf buf) {
        // A null player or a missing connection drops the packet silently.
        if (player == null || player.connection == null) return;
        net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player, RawPayload.of(channel, buf));
    }

    public static boolean canSend(ServerPlayer player, Identifier channel) {
        // Calling this on an unseen channel also registers that channel's payload type.
        return net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(player, RawPayload.type(channel));
    }

    /** Handler shape that hands over the player's network handler and
     *  the registry-bearing buf pulled out of the payload, so handlers
     *  don't have to. */
    @FunctionalInterface
    public interface PlayChannelHandler {
        /**
         * handler is always player.connection, passed separately so handlers need not pull it out
         * themselves.
         */
        void receive(
                MinecraftServer server,
                ServerPlayer player,
                ServerGamePacketListenerImpl handler,
                FriendlyByteBuf buf,
                PacketSender responseSender
        );
    }
}
