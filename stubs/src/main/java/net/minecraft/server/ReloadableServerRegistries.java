// Stand-in for the game API: the data-pack registries the server reloads; here the loot tables, each made on first use
// and passed through the loot-table load event (so mods may add pools), as when the game loads its data packs.
package net.minecraft.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.LootTableLoadEvent;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new ConcurrentHashMap<>();

        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.computeIfAbsent(key, k -> {
                LootTableLoadEvent event = NeoForge.EVENT_BUS.post(new LootTableLoadEvent(k.location(), new LootTable(List.of())));
                return event.isCanceled() ? LootTable.EMPTY : event.getTable();
            });
        }
    }
}
