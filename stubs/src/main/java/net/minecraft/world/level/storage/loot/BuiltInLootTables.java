// Stand-in for the game API: the keys of vanilla loot tables.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BuiltInLootTables {
    private BuiltInLootTables() {}

    public static final ResourceKey<LootTable> SPAWN_BONUS_CHEST = key("chests/spawn_bonus_chest");
    public static final ResourceKey<LootTable> END_CITY_TREASURE = key("chests/end_city_treasure");
    public static final ResourceKey<LootTable> SIMPLE_DUNGEON = key("chests/simple_dungeon");
    public static final ResourceKey<LootTable> ABANDONED_MINESHAFT = key("chests/abandoned_mineshaft");
    public static final ResourceKey<LootTable> NETHER_BRIDGE = key("chests/nether_bridge");
    public static final ResourceKey<LootTable> STRONGHOLD_LIBRARY = key("chests/stronghold_library");
    public static final ResourceKey<LootTable> STRONGHOLD_CROSSING = key("chests/stronghold_crossing");
    public static final ResourceKey<LootTable> STRONGHOLD_CORRIDOR = key("chests/stronghold_corridor");
    public static final ResourceKey<LootTable> DESERT_PYRAMID = key("chests/desert_pyramid");
    public static final ResourceKey<LootTable> JUNGLE_TEMPLE = key("chests/jungle_temple");
    public static final ResourceKey<LootTable> IGLOO_CHEST = key("chests/igloo_chest");
    public static final ResourceKey<LootTable> FISHING = key("gameplay/fishing");

    /**
     * The game's helper also adds each key to a set, throwing on a duplicate, and all() returns
     * that set; this stub keeps none.
     */
    private static ResourceKey<LootTable> key(String path) { return ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.withDefaultNamespace(path)); }
}
