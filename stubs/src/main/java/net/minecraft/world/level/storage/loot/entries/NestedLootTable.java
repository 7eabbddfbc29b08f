// Stand-in for the game API: a loot entry that rolls another loot table, found by key on the server.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;

public class NestedLootTable extends LootPoolEntryContainer {
    private final ResourceKey<LootTable> table;

    NestedLootTable(ResourceKey<LootTable> table, int weight) {
        super(weight);
        this.table = table;
    }

    public static Builder lootTableReference(ResourceKey<LootTable> table) { return new Builder(table); }

    /**
     * Unlike the game, there are no conditions, no functions and no nesting-loop check, so a table
     * that nests itself recurses without end.
     */
    @Override public void expand(LootParams params, RandomSource random, Consumer<ItemStack> output) {
        params.getLevel().getServer().reloadableRegistries().getLootTable(table).getRandomItems(params, random, output);
    }

    public static class Builder extends LootPoolEntryContainer.Builder<Builder> {
        private final ResourceKey<LootTable> table;

        Builder(ResourceKey<LootTable> table) { this.table = table; }

        @Override public LootPoolEntryContainer build() { return new NestedLootTable(table, weight); }
    }
}
