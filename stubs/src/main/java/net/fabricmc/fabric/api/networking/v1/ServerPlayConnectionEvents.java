// Stand-in for the Fabric API: a player's connection joined the game or went away (fired by the host at login and logout).
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>(listeners -> (handler, sender, server) -> {
        for (Join listener : listeners) listener.onPlayReady(handler, sender, server);
    });
    public static final Event<Disconnect> DISCONNECT = new Event<>(listeners -> (handler, server) -> {
        for (Disconnect listener : listeners) listener.onPlayDisconnect(handler, server);
    });

    private ServerPlayConnectionEvents() {}

    @FunctionalInterface
    public interface Join {
        void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }
}
