// Stand-in for the game API: one weighted choice of a loot pool.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;

public abstract class LootPoolEntryContainer {
    private final int weight;

    protected LootPoolEntryContainer(int weight) { this.weight = weight; }

    public int getWeight() { return weight; }

    /** Gives this entry's stacks for one roll. */
    public abstract void expand(LootParams params, RandomSource random, Consumer<ItemStack> output);

    public abstract static class Builder<T extends Builder<T>> {
        protected int weight = 1;

        public abstract LootPoolEntryContainer build();
    }
}
