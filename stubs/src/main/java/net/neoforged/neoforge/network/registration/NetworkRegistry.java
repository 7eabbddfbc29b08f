// Stand-in for the NeoForge API: the registered payload types and the in-memory connection between server and client.
// Each payload is written with its codec to bytes and read back before the other side's handler runs.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Entry<?>> PAYLOADS = new ConcurrentHashMap<>();
    /** The client-side player of a server player's connection, or null when no client is joined (set by the client stand-in). */
    public static volatile Function<ServerPlayer, Player> clientPlayers = player -> null;
    /** The server-side player of the local client's connection, or null when not connected (set by the client stand-in). */
    public static volatile Supplier<ServerPlayer> serverPlayer = () -> null;

    private NetworkRegistry() {}

    record Entry<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PacketFlow flow) {}

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PacketFlow flow) {
        if (PAYLOADS.putIfAbsent(type.id(), new Entry<>(codec, handler, flow)) != null) throw new IllegalStateException("Payload " + type.id() + " registered twice");
    }

    public static boolean isRegistered(ResourceLocation id) { return PAYLOADS.containsKey(id); }

    /** Sends a payload to the client of the player, down its connection when it has one. */
    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        if (player.connection != null) player.connection.send(new ClientboundCustomPayloadPacket(payload));
        else receiveOnClient(player, new ClientboundCustomPayloadPacket(payload));
    }

    /** The client end of a player's connection: a custom payload is written, read back and handled if a client is joined. */
    public static void receiveOnClient(ServerPlayer player, Packet<?> packet) {
        if (packet instanceof ClientboundCustomPayloadPacket custom) {
            deliver(custom.payload(), PacketFlow.CLIENTBOUND, clientPlayers.apply(player), player.level().registryAccess(), () -> player);
        }
    }

    /** Sends a payload from the local client to the server. */
    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer player = serverPlayer.get();
        if (player == null) throw new IllegalStateException("Not connected to a server");
        deliver(payload, PacketFlow.SERVERBOUND, player, player.level().registryAccess(), () -> null);
    }

    /** The client of the player makes its side of a menu the server opened, from the extra data. */
    public static void openMenuOnClient(ServerPlayer player, AbstractContainerMenu menu, RegistryFriendlyByteBuf data) {
        Player client = clientPlayers.apply(player);
        if (client == null) return;
        client.containerMenu = IMenuTypeExtension.create(menu.getType(), menu.containerId, client.getInventory(), data);
    }

    /** As above, then the local client shows the screen registered for the menu, with the provider's title. */
    public static void openMenuOnClient(ServerPlayer player, AbstractContainerMenu menu, RegistryFriendlyByteBuf data, net.minecraft.network.chat.Component title) {
        openMenuOnClient(player, menu, data);
        if (clientPlayers.apply(player) instanceof net.minecraft.client.player.LocalPlayer local) {
            net.minecraft.client.gui.screens.MenuScreens.open(local.containerMenu, net.minecraft.client.Minecraft.getInstance(), title);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, PacketFlow flow, Player receiver,
                                                                RegistryAccess registries, Supplier<ServerPlayer> replyTo) {
        Entry<T> entry = (Entry<T>) PAYLOADS.get(payload.type().id());
        if (entry == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        if (entry.flow() != null && entry.flow() != flow) throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent " + flow);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        entry.codec().encode(buf, (T) payload);
        T received = entry.codec().decode(buf);
        if (buf.readableBytes() > 0) throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        if (receiver == null) return;
        entry.handler().handle(received, new IPayloadContext() {
            @Override public Player player() { return receiver; }

            @Override public PacketFlow flow() { return flow; }

            @Override public void reply(CustomPacketPayload answer) {
                if (flow == PacketFlow.SERVERBOUND) sendToClient((ServerPlayer) receiver, answer);
                else sendToServer(answer);
            }
        });
    }
}
