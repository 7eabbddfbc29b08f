// Stand-in for the game API: the server side of a player's connection; packets sent here go down the connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.ChannelAttributes;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() { return player; }

    public Connection getConnection() { return connection; }

    public void send(Packet<?> packet) { send(packet, null); }

    public void send(Packet<?> packet, PacketSendListener listener) { connection.send(packet, listener); }

    public void tick() {}

    /** Confirms the player's position to the client (the in-memory client reads the server player directly). */
    public void resetPosition() {}

    public void disconnect(net.minecraft.network.chat.Component reason) { connection.disconnect(reason); }

    /** NeoForge: whether the client takes payloads of this id (every registered payload here, and the connection's ad-hoc ones). */
    public boolean hasChannel(ResourceLocation payloadId) {
        return NetworkRegistry.isRegistered(payloadId) || ChannelAttributes.getOrCreateAdHocChannels(connection).contains(payloadId);
    }
}
