package com.brirera.shincolle.compat;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Dimension id / lookup compatibility shim: maps dimension keys to the
 * legacy integer ids (overworld 0, nether -1, end 1).
 */
public final class LegacyDim {
    private LegacyDim() {}

    /**
     * Resolve a dimension id from a {@link ResourceKey}. Returns the vanilla
     * id for the three default dimensions and a hash of the key name for any
     * other dimension, shifted so it never equals -1, 0 or 1.
     */
    public static int id(ResourceKey<Level> levelKey) {
        // A null key gives 0, the same id as the overworld.
        if (levelKey == null) return 0;
        if (levelKey == Level.OVERWORLD) return 0;
        if (levelKey == Level.NETHER)    return -1;
        if (levelKey == Level.END)       return 1;
        final int h = levelKey.identifier().toString().hashCode();
        // Hashes -1, 0 and 1 become 2, 3 and 4; any other hash, including 2, 3 and 4, is returned
        // as is.
        return (h >= -1 && h <= 1) ? h + 3 : h; // keep clear of the vanilla ids
    }

    public static int id(Level level) {
        return (level == null) ? 0 : id(level.dimension());
    }

    public static int id(Entity entity) {
        return (entity == null) ? 0 : id(entity.level());
    }

    /**
     * Find the {@link ServerLevel} of {@code server} with the given legacy
     * dimension id; {@code null} if the server is {@code null} or no level matches.
     */
    public static ServerLevel level(MinecraftServer server, int dimensionId) {
        if (server == null) return null;
        // Returns the first level whose id matches, in the order getAllLevels gives them.
        for (ServerLevel w : server.getAllLevels()) {
            if (id(w.dimension()) == dimensionId) return w;
        }
        return null;
    }

    /** Convenience: resolve through {@link ServerHolder}'s server. */
    public static ServerLevel level(int dimensionId) {
        return level(ServerHolder.server(), dimensionId);
    }
}
