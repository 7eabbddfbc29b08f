// Stand-in for the game API: the client side of the connection to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;

public class ClientPacketListener {
    private final ClientLevel level;

    public ClientPacketListener(ClientLevel level) { this.level = level; }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() { return net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS; }

    /** NeoForge: whether the server takes payloads of this id. */
    public boolean hasChannel(net.minecraft.resources.ResourceLocation payloadId) { return net.neoforged.neoforge.network.registration.NetworkRegistry.isRegistered(payloadId); }

    /** Runs the command (without its slash) as the player on the server, as typed in chat. */
    public void sendCommand(String command) {
        net.minecraft.server.level.ServerPlayer player = net.neoforged.neoforge.network.registration.NetworkRegistry.serverPlayer.get();
        if (player != null) player.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }
}
