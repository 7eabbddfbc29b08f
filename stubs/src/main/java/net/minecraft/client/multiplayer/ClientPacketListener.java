// Stand-in for the game API: the client side of the connection to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;

public class ClientPacketListener {
    private final ClientLevel level;

    public ClientPacketListener(ClientLevel level) { this.level = level; }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public ClientLevel getLevel() { return level; }
}
