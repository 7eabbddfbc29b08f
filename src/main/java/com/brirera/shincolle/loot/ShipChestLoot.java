/*
 * Adds one extra pool to chosen vanilla chest loot tables as they load. Each targeted table maps
 * to a category, and the pool rolls once into a mod table named after that category. The three
 * stronghold tables share one category and so draw from the same nested table. The pool carries a
 * fixed name, and a table that already has it is skipped, so repeated load events add it once.
 */
package com.brirera.shincolle.loot;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.NestedLootTable;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.neoforge.event.LootTableLoadEvent;

public final class ShipChestLoot {
    public static final String POOL_NAME = "shincolle_acquisition";
    /**
     * Keys are loot table ids matched against event.getName(). The weaponsmith table is named by a
     * literal id rather than a BuiltInLootTables constant, and Map.ofEntries rejects duplicate
     * keys.
     */
    public static final Map<ResourceLocation, String> TARGETS = Map.ofEntries(
            Map.entry(BuiltInLootTables.SPAWN_BONUS_CHEST.location(), "bonus"),
            Map.entry(BuiltInLootTables.IGLOO_CHEST.location(), "igloo"),
            Map.entry(BuiltInLootTables.SIMPLE_DUNGEON.location(), "dungeon"),
            Map.entry(ResourceLocation.fromNamespaceAndPath("minecraft",
                    "chests/village/village_weaponsmith"), "blacksmith"),
            Map.entry(BuiltInLootTables.ABANDONED_MINESHAFT.location(), "mineshaft"),
            Map.entry(BuiltInLootTables.DESERT_PYRAMID.location(), "pyramid"),
            Map.entry(BuiltInLootTables.JUNGLE_TEMPLE.location(), "jungle"),
            Map.entry(BuiltInLootTables.NETHER_BRIDGE.location(), "nether"),
            Map.entry(BuiltInLootTables.STRONGHOLD_LIBRARY.location(), "stronghold"),
            Map.entry(BuiltInLootTables.STRONGHOLD_CROSSING.location(), "stronghold"),
            Map.entry(BuiltInLootTables.STRONGHOLD_CORRIDOR.location(), "stronghold"),
            Map.entry(BuiltInLootTables.END_CITY_TREASURE.location(), "end_city"));

    private ShipChestLoot() {
    }

    /**
     * For example, category "igloo" gives shincolle:acquisition/chests/igloo.
     */
    public static ResourceLocation table(String category) {
        return ResourceLocation.fromNamespaceAndPath("shincolle",
                "acquisition/chests/" + category);
    }

    public static void onLootTableLoad(LootTableLoadEvent event) {
        String category = TARGETS.get(event.getName());
        // Tables outside TARGETS, and tables that already carry this pool, are left as they are.
        if (category == null || event.getTable().getPool(POOL_NAME) != null) return;
        // Rolls are a constant 1, so the nested table is rolled once per fill, and the items come
        // from that table's own pools.
        event.getTable().addPool(LootPool.lootPool()
                .name(POOL_NAME)
                .setRolls(ConstantValue.exactly(1.0F))
                .add(NestedLootTable.lootTableReference(ResourceKey.create(
                        Registries.LOOT_TABLE, table(category))))
                .build());
    }
}
