package com.brirera.shincolle.compat.net;

import com.brirera.shincolle.compat.Side;

import java.util.concurrent.Executor;
import java.util.function.BiConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

/**
 * Bridge between {@link SimpleNetworkWrapper} and the client side: holds the
 * sender used for client → server packets and routes client-bound packets
 * into the wrapper's package-private dispatch.
 */
public final class ClientNetworkBridge {

    private static BiConsumer<Identifier, FriendlyByteBuf> sender;

    private ClientNetworkBridge() {}

    public static void setSender(BiConsumer<Identifier, FriendlyByteBuf> s) {
        sender = s;
    }

    static void sendToServer(Identifier channel, FriendlyByteBuf buf) {
        // While no sender has been set, the packet is dropped and the caller gets no signal.
        if (sender != null) sender.accept(channel, buf);
    }

    /** Routes a client-bound packet to {@link SimpleNetworkWrapper#receive}
     *  with the client-side handler set. */
    public static void handleClientPacket(SimpleNetworkWrapper wrapper, FriendlyByteBuf buf, Executor clientThread) {
        // A client context has no server handler, so getPlayer() returns null and handlers receive
        // the caller's client executor.
        wrapper.receive(buf, wrapper.clientEntries(), new MessageContext(Side.CLIENT, null, clientThread));
    }
}
