// Stand-in for the NeoForge API: sends payloads to the server or to chosen players.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Sends each payload on its own through NetworkRegistry, one player at a time, where NeoForge
 * joins a payload and its extra payloads into one bundle packet.
 */
public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(payload);
        for (CustomPacketPayload other : payloads) NetworkRegistry.sendToServer(other);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToClient(player, payload);
        for (CustomPacketPayload other : payloads) NetworkRegistry.sendToClient(player, other);
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z, double radius,
                                         CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) {
            if (player != excluded && player.distanceToSqr(x, y, z) < radius * radius) sendToPlayer(player, payload, payloads);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers()) sendToPlayer(player, payload, payloads);
    }
}
