// Stand-in for the Fabric API: the server's payload receivers and sending payloads to a player's client.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ServerPlayNetworking {
    private static final Map<ResourceLocation, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {}

    /** False when the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.serverboundPlay().has(type.id())) throw new IllegalArgumentException("Cannot register handler for unregistered payload type " + type.id());
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (!PayloadTypeRegistry.clientboundPlay().has(payload.type().id())) throw new IllegalArgumentException("Payload " + payload.type().id() + " is not registered clientbound");
        PacketDistributor.sendToPlayer(player, payload);
    }

    /** Whether the player's client is connected and receives this type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // This reads the receivers registered with ClientPlayNetworking in the same process, not
        // the types this player's client announced, unlike the Fabric API, which checks the
        // channels that client reported it can receive.
        return player.connection != null && ClientPlayNetworking.getGlobalReceivers().contains(type.id());
    }

    /** Host side: a payload arrived from the player's client. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(T payload, IPayloadContext context) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) return;
        ServerPlayer player = (ServerPlayer) context.player();
        handler.receive(payload, new Context() {
            @Override public MinecraftServer server() { return player.getServer(); }

            @Override public ServerPlayer player() { return player; }

            @Override public PacketSender responseSender() { return context::reply; }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerPlayer player();

        PacketSender responseSender();
    }
}
