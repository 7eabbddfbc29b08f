/*
 * Checks three kinds of world data on the shared running test server: grudge items dropped by
 * killed mobs, the extra pool added to a vanilla chest loot table, and the tag files the material
 * compatibility pack serves for each polymetal setting. Tests that change shared server state, the
 * doMobLoot rule or the polymetal config, put it back in a finally block so later tests see the
 * defaults. Each kill happens at its own x coordinate so one kill's items never fall inside
 * another kill's search box.
 */
package com.brirera.shincolle.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.compat.MaterialCompatibilityPack;
import com.brirera.shincolle.config.MaterialCompatibilityConfig;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.loot.ShipChestLoot;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Grudge drops, the chest loot pool and the material compatibility pack. */
class WorldDataTest {
    /**
     * Spawns one mob at (x, 64, 0), kills it, and returns the number of grudge items found in the
     * box x±1, y 63 to 66, z ±1. Callers keep their x values 5 apart so these boxes never overlap.
     * Every item entity in the box is discarded, grudge or not, and so is the mob, so nothing is
     * left for later tests.
     */
    private static int grudgeDroppedBy(EntityType<? extends LivingEntity> type, double x) {
        LivingEntity mob = type.create(TestHost.level());
        mob.setPos(x, 64, 0);
        TestHost.level().addFreshEntity(mob);
        // A 1000-point generic hit kills a zombie or a cow outright, so the drops exist as soon as
        // this call returns, with no ticks needed.
        mob.hurt(TestHost.level().damageSources().generic(), 1000);
        List<ItemEntity> drops = TestHost.level().getEntitiesOfClass(ItemEntity.class, new AABB(x - 1, 63, -1, x + 1, 66, 1));
        // The list is already built, so taking the entities out of the level does not change what
        // is summed below.
        drops.forEach(ItemEntity::discard);
        mob.discard();
        return drops.stream().filter(d -> d.getItem().is(ModItems.GRUDGE.get())).mapToInt(d -> d.getItem().getCount()).sum();
    }

    @Test
    void hostileMobsDropGrudgeUnlessMobLootIsOff() {
        // A zombie drops exactly one grudge and a cow none, so the drop belongs to hostile mobs
        // only.
        assertEquals(1, grudgeDroppedBy(EntityType.ZOMBIE, 4800));
        assertEquals(0, grudgeDroppedBy(EntityType.COW, 4805));
        // This is the live rule of the shared level, which is why it is set back to true in the
        // finally block whether or not the assertion passes.
        GameRules.BooleanValue loot = TestHost.level().getGameRules().getRule(GameRules.RULE_DOMOBLOOT);
        loot.set(false, TestHost.SERVER);
        try {
            // With mob loot off the zombie drops no grudge, so the grudge drop obeys the doMobLoot
            // rule.
            assertEquals(0, grudgeDroppedBy(EntityType.ZOMBIE, 4810));
        } finally {
            loot.set(true, TestHost.SERVER);
        }
    }

    @Test
    void vanillaChestTablesGainOneAcquisitionPool() {
        LootTable dungeon = TestHost.SERVER.reloadableRegistries().getLootTable(BuiltInLootTables.SIMPLE_DUNGEON);
        // The vanilla simple dungeon table now holds a pool under the mod's pool name.
        assertNotNull(dungeon.getPool(ShipChestLoot.POOL_NAME));
        // TARGETS maps the dungeon table's location to the value that table() turns into
        // shincolle:acquisition/chests/dungeon.
        assertEquals(ResourceLocation.fromNamespaceAndPath("shincolle", "acquisition/chests/dungeon"), ShipChestLoot.table(ShipChestLoot.TARGETS.get(BuiltInLootTables.SIMPLE_DUNGEON.location())));
        LootTable other = TestHost.SERVER.reloadableRegistries().getLootTable(ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.withDefaultNamespace("entities/zombie")));
        // The zombie entity table is not a target, so it gets no such pool.
        assertNull(other.getPool(ShipChestLoot.POOL_NAME));
    }

    /**
     * Returns the text of the item tag file c:tags/item/<path>.json from the pack's server data,
     * decoded as UTF-8, or null when the pack has no such file. For example "dusts/manganese"
     * reads c:tags/item/dusts/manganese.json. The try-with-resources closes the stream even when
     * reading fails.
     */
    private static String tag(Pack pack, String path) throws Exception {
        var resource = pack.open().getResource(PackType.SERVER_DATA, ResourceLocation.fromNamespaceAndPath("c", "tags/item/" + path + ".json"));
        if (resource == null) return null;
        try (InputStream in = resource.get()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Builds an item tag key in the c namespace, so "dusts" gives c:dusts.
     */
    private static TagKey<Item> inC(String path) { return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", path)); }

    @Test
    void materialPackTagsPolymetalOrManganeseAsConfigured() throws Exception {
        // TestHost's config file asks for manganese before the start, which binds the pack's tags.
        ItemStack polymetal = new ItemStack(ModItems.POLYMETAL.get());
        // Manganese mode puts polymetal in both c:dusts/manganese and its parent c:dusts, and
        // keeps it out of the polymetal ingot tag.
        assertTrue(polymetal.is(inC("dusts/manganese")));
        assertTrue(polymetal.is(inC("dusts")));
        assertFalse(polymetal.is(inC("ingots/polymetal")));
        Pack pack = TestHost.SERVER.getPackRepository().getPack(MaterialCompatibilityPack.PACK_ID);
        assertTrue(pack.isRequired());
        // The trailing quote makes the match cover the whole JSON string "shincolle:polymetal",
        // not just a prefix of some longer id.
        assertTrue(tag(pack, "dusts/manganese").contains("shincolle:polymetal\""));
        assertNull(tag(pack, "ingots/polymetal"));
        MaterialCompatibilityConfig.POLYMETAL_AS_MANGANESE.set(false);
        try {
            // The pack is rebuilt only when the repository reloads, so the new config value has no
            // effect until this call.
            TestHost.SERVER.getPackRepository().reload();
            Pack ingots = TestHost.SERVER.getPackRepository().getPack(MaterialCompatibilityPack.PACK_ID);
            assertTrue(tag(ingots, "ingots/polymetal").contains("shincolle:polymetal\""));
            // The parent c:ingots tag pulls in the polymetal ingot tag by reference, which is what
            // the leading # marks.
            assertTrue(tag(ingots, "ingots").contains("#c:ingots/polymetal"));
            assertNull(tag(ingots, "dusts/manganese"));
        } finally {
            // The value is restored and the repository reloaded again, so the pack goes back to
            // manganese mode for any test that runs later.
            MaterialCompatibilityConfig.POLYMETAL_AS_MANGANESE.set(true);
            TestHost.SERVER.getPackRepository().reload();
        }
    }
}
