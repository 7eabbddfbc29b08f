// Stand-in for the Fabric API: payload types with their codecs, per direction. A type is joined to the host's
// in-memory connection (the NeoForge stand-in's payload registry) the first time either direction registers it;
// the side it arrives on hands it to that side's Fabric receivers.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PayloadTypeRegistry<B extends RegistryFriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>();
    private final Map<ResourceLocation, Integer> maxSizes = new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {}

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() { return CLIENTBOUND_PLAY; }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() { return SERVERBOUND_PLAY; }

    public <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        return registerLarge(type, codec, 1024 * 1024);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> registerLarge(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec, int maxPacketSize) {
        if (maxSizes.putIfAbsent(type.id(), maxPacketSize) != null) throw new IllegalArgumentException("Packet type " + type.id() + " is already registered");
        // The first registration in either direction wires the type both ways on the in-memory
        // connection, whereas Fabric keeps clientbound and serverbound registrations apart.
        if (!NetworkRegistry.isRegistered(type.id())) {
            new PayloadRegistrar("1").playBidirectional(type, (StreamCodec<RegistryFriendlyByteBuf, T>) codec, (payload, context) -> {
                if (context.flow() == PacketFlow.CLIENTBOUND) ClientPlayNetworking.receive(payload, context);
                else ServerPlayNetworking.receive(payload, context);
            });
        }
        return new CustomPacketPayload.TypeAndCodec<>(type, (StreamCodec<B, T>) codec);
    }

    boolean has(ResourceLocation id) { return maxSizes.containsKey(id); }
}
