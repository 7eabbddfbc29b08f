// Stand-in for the NeoForge API: per-connection network data: the payload ids a connection takes beyond the registered ones.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;

public final class ChannelAttributes {
    private static final Map<Connection, Set<ResourceLocation>> AD_HOC = new WeakHashMap<>();

    private ChannelAttributes() {}

    public static synchronized Set<ResourceLocation> getOrCreateAdHocChannels(Connection connection) {
        return AD_HOC.computeIfAbsent(connection, c -> ConcurrentHashMap.newKeySet());
    }
}
