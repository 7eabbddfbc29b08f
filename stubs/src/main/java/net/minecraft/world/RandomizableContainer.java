// Stand-in for the game API: a container filled from a loot table when first opened or read (the table and seed are kept
// until then; the table is rolled once, its stacks put into the first empty slots).
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public interface RandomizableContainer extends Container {
    @Nullable ResourceKey<LootTable> getLootTable();

    void setLootTable(@Nullable ResourceKey<LootTable> lootTable);

    void setLootTableSeed(long seed);

    long getLootTableSeed();

    @Nullable Level getLevel();

    BlockPos getBlockPos();

    /** Rolls the kept table into the slots and forgets it, so it is rolled once. */
    default void unpackLootTable() {
        ResourceKey<LootTable> key = getLootTable();
        if (key == null || !(getLevel() instanceof ServerLevel level)) return;
        setLootTable(null);
        LootParams params = new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(getBlockPos())).create(LootContextParamSets.CHEST);
        for (ItemStack stack : level.getServer().reloadableRegistries().getLootTable(key).getRandomItems(params, getLootTableSeed())) {
            for (int slot = 0; slot < getContainerSize(); slot++) if (getItem(slot).isEmpty()) { setItem(slot, stack); break; }
        }
    }

    default void setLootTable(ResourceKey<LootTable> lootTable, long seed) {
        setLootTable(lootTable);
        setLootTableSeed(seed);
    }

    /** Gives the container at the position (if it is one) the table, with a seed from the random source. */
    static void setBlockEntityLootTable(BlockGetter level, RandomSource random, BlockPos pos, ResourceKey<LootTable> lootTable) {
        if (level.getBlockEntity(pos) instanceof RandomizableContainer container) container.setLootTable(lootTable, random.nextLong());
    }
}
