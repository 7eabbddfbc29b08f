// Stand-in for the game API: a pool rolled a number of times; each roll picks one entry by weight.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.jetbrains.annotations.Nullable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class LootPool {
    @Nullable private final String name;
    private final NumberProvider rolls;
    private final List<LootPoolEntryContainer> entries;

    LootPool(@Nullable String name, NumberProvider rolls, List<LootPoolEntryContainer> entries) {
        this.name = name;
        this.rolls = rolls;
        this.entries = List.copyOf(entries);
    }

    public static Builder lootPool() { return new Builder(); }

    @Nullable public String getName() { return name; }

    /**
     * Unlike the game's pool, this stub checks no pool conditions, runs no pool functions, adds no
     * luck-based bonus rolls and ignores entry quality, so every roll draws among all entries by
     * their fixed weights.
     */
    public void addRandomItems(LootParams params, RandomSource random, Consumer<ItemStack> output) {
        int total = 0;
        for (LootPoolEntryContainer entry : entries) total += entry.getWeight();
        if (total <= 0) return;
        int count = Math.round(rolls.getFloat(random));
        for (int roll = 0; roll < count; roll++) {
            int pick = random.nextInt(total);
            for (LootPoolEntryContainer entry : entries) {
                pick -= entry.getWeight();
                if (pick < 0) { entry.expand(params, random, output); break; }
            }
        }
    }

    public static class Builder {
        @Nullable private String name;
        private NumberProvider rolls = ConstantValue.exactly(1.0F);
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();

        public Builder name(String name) { this.name = name; return this; }

        public Builder setRolls(NumberProvider rolls) { this.rolls = rolls; return this; }

        public Builder add(LootPoolEntryContainer.Builder<?> entry) { entries.add(entry.build()); return this; }

        public LootPool build() { return new LootPool(name, rolls, entries); }
    }
}
