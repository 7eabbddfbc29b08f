// Stand-in for the game API: a network connection; the stand-in hands packets to a receiver in memory.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

import java.util.function.Consumer;

public class Connection extends io.netty.channel.ChannelInboundHandlerAdapter {
    private final PacketFlow receiving;
    private Consumer<Packet<?>> receiver = p -> {};
    private boolean connected = true;

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

    /** Where sent packets go (the other side of the in-memory connection). */
    public void setReceiver(Consumer<Packet<?>> receiver) { this.receiver = receiver; }

    public void send(Packet<?> packet) { send(packet, null); }

    public void send(Packet<?> packet, PacketSendListener listener) { send(packet, listener, true); }

    public void send(Packet<?> packet, PacketSendListener listener, boolean flush) {
        if (!connected) return;
        receiver.accept(packet);
        if (listener != null) listener.onSuccess();
    }

    public boolean isConnected() { return connected; }

    /** The netty channel under the connection: none, as the stand-in's connection is in memory. */
    public io.netty.channel.Channel channel() { return null; }

    public boolean isMemoryConnection() { return true; }

    public void disconnect(net.minecraft.network.chat.Component reason) { connected = false; }
}
