// Stand-in for the game API: a loot table of pools, each rolled to give item stacks.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.jetbrains.annotations.Nullable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());
    private final List<LootPool> pools;

    public LootTable(List<LootPool> pools) { this.pools = new ArrayList<>(pools); }

    public void addPool(LootPool pool) {
        // Only EMPTY is refused; NeoForge also rejects a frozen table and a pool already added or
        // sharing a name.
        if (this == EMPTY) throw new UnsupportedOperationException("The empty loot table is shared");
        pools.add(pool);
    }

    @Nullable public LootPool getPool(String name) {
        for (LootPool pool : pools) if (name.equals(pool.getName())) return pool;
        return null;
    }

    public void getRandomItems(LootParams params, RandomSource random, Consumer<ItemStack> output) {
        for (LootPool pool : pools) pool.addRandomItems(params, random, output);
    }

    public List<ItemStack> getRandomItems(LootParams params, long seed) {
        List<ItemStack> items = new ArrayList<>();
        getRandomItems(params, RandomSource.create(seed), items::add);
        return items;
    }
}
