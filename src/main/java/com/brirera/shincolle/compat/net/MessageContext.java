package com.brirera.shincolle.compat.net;

import com.brirera.shincolle.compat.Side;

import java.util.concurrent.Executor;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Context passed to {@link IMessageHandler#onMessage}: a {@link #side}
 * discriminator plus side-specific accessors. Server-side fields are null
 * on a CLIENT context, so handler bodies must be side-disciplined.
 */
public class MessageContext {

    public final Side side;

    /** Server-side player network handler that received the message.
     *  Null when {@link #side} is {@link Side#CLIENT}. */
    private final ServerGamePacketListenerImpl serverHandler;

    /** Executor for scheduling work onto the appropriate thread:
     *  server thread for server-side handlers, client thread for
     *  client-side handlers. */
    private final Executor executor;

    public MessageContext(Side side, ServerGamePacketListenerImpl serverHandler, Executor executor) {
        this.side = side;
        this.serverHandler = serverHandler;
        this.executor = executor;
    }

    public ServerGamePacketListenerImpl getServerHandler() {
        return serverHandler;
    }

    public ServerPlayer getPlayer() {
        // Returns null on client contexts instead of throwing, so callers must check the side or
        // null.
        return serverHandler != null ? serverHandler.player : null;
    }

    public void schedule(Runnable task) {
        // Runs on the executor given at construction. On server contexts that is the
        // MinecraftServer; on client contexts it is the executor passed to the bridge.
        executor.execute(task);
    }
}
