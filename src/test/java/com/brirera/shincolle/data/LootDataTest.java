/*
 * Rolls the simple dungeon loot table as the host loaded it and checks which of this mod's items
 * it can give. The chest context needs only an origin, and fixed seeds make every roll repeatable.
 */
package com.brirera.shincolle.data;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.loot.ShipChestLoot;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The loot table files the chests roll. */
class LootDataTest {
    @Test
    void dungeonChestRollsTheAcquisitionTableItsFileNames() {
        LootTable dungeon = TestHost.SERVER.reloadableRegistries().getLootTable(BuiltInLootTables.SIMPLE_DUNGEON);
        // The dungeon table must contain the pool that ShipChestLoot names.
        assertNotNull(dungeon.getPool(ShipChestLoot.POOL_NAME));
        LootParams params = new LootParams.Builder(TestHost.level()).withParameter(LootContextParams.ORIGIN, Vec3.ZERO)
                .create(LootContextParamSets.CHEST);
        Set<Item> seen = new HashSet<>();
        // Seeds 0 to 63 each roll once; each roll must give one stack, and together they must
        // produce exactly the four items below, no more and no fewer.
        for (long seed = 0; seed < 64; seed++) {
            List<ItemStack> drops = dungeon.getRandomItems(params, seed);
            assertEquals(1, drops.size()); // one roll of the nested table (no vanilla data in this project)
            seen.add(drops.get(0).getItem());
        }
        assertEquals(Set.of(ModItems.TRAINING_BOOK.get(), ModItems.MARRIAGE_RING.get(),
                ModItems.BATTLESHIP_RE_SPAWN_EGG.get(), ModItems.YAMATO_SPAWN_EGG.get()), seen);
    }
}
