/*
 * Turns loot-table names into registry keys and looks those keys up in the server's reloadable
 * registries; callers build a key with key, then pass it to table with a server level.
 */
package com.brirera.shincolle.compat;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Loot-table key resolution against the server's reloadable registries.
 */
public final class LegacyLoot {
    private LegacyLoot() {}

    /**
     * The name is parsed as given, with no lowercasing; a name without a colon falls in the
     * default namespace.
     */
    public static ResourceKey<LootTable> key(String name) {
        return ResourceKey.create(Registries.LOOT_TABLE,
                net.minecraft.resources.Identifier.parse(name));
    }

    public static LootTable table(ServerLevel level, ResourceKey<LootTable> key) {
        return level.getServer().reloadableRegistries().getLootTable(key);
    }
}
