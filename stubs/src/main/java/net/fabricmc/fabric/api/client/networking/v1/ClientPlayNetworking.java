// Stand-in for the Fabric API: the client's payload receivers and sending payloads to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ClientPlayNetworking {
    private static final Map<ResourceLocation, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    /** False when the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static Set<ResourceLocation> getGlobalReceivers() { return RECEIVERS.keySet(); }

    /**
     * Handed to NeoForge's PacketDistributor without Fabric's check, which throws
     * IllegalStateException when not in game.
     */
    public static void send(CustomPacketPayload payload) { PacketDistributor.sendToServer(payload); }

    /** Host side: a payload arrived from the server. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(T payload, IPayloadContext context) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) return;
        handler.receive(payload, new Context() {
            @Override public Minecraft client() { return Minecraft.getInstance(); }

            // Null when the context's player is not a LocalPlayer; Fabric's context always gives
            // the client player.
            @Override public LocalPlayer player() { return context.player() instanceof LocalPlayer player ? player : null; }

            @Override public PacketSender responseSender() { return context::reply; }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        LocalPlayer player();

        PacketSender responseSender();
    }
}
