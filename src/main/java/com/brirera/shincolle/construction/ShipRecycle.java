/*
 * Turns an item stack into a four-slot material yield, or null when the stack cannot be recycled,
 * with slot 0 grudge, 1 abyssium, 2 ammo and 3 polymetal as the single-unit entries show. value
 * tests fixed items first, then stacks that carry stored materials, then construction and spawn
 * eggs, and finally equipment through EquipRoll and the RECYCLE table. Spawn eggs go to kaitai,
 * which sorts the entity type into one of five static sets and rolls a base-plus-random amount per
 * slot. The block-scaled brackets multiply by 9, and usesBlocks reports the same three brackets.
 */
package com.brirera.shincolle.construction;

import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.item.ConstructionEggItem;
import com.brirera.shincolle.item.StackData;

import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;

public final class ShipRecycle {

    private ShipRecycle() {}

    /**
     * The checks run in order and the first match wins, so a new item must go above the egg and
     * equipment fallbacks to get a fixed yield; for example a heavy ammo container gives 36 ammo,
     * nine heavy ammo at 4 each.
     */
    public static int[] value(ItemStack stack, RandomSource random) {
        if (stack.isEmpty()) return null;
        if (stack.is(ModItems.GRUDGE.get())) return new int[]{1, 0, 0, 0};
        if (stack.is(ModItems.ABYSSIUM.get())) return new int[]{0, 1, 0, 0};
        if (stack.is(ModItems.AMMO.get())) return new int[]{0, 0, 1, 0};
        if (stack.is(ModItems.AMMO_CONTAINER.get())) return new int[]{0, 0, 9, 0};
        if (stack.is(ModItems.HEAVY_AMMO.get())) return new int[]{0, 0, 4, 0};
        if (stack.is(ModItems.HEAVY_AMMO_CONTAINER.get())) return new int[]{0, 0, 36, 0};
        if (stack.is(ModItems.POLYMETAL.get())) return new int[]{0, 0, 0, 1};
        if (stack.is(ModItems.GRUDGE_BLOCK.get())) return new int[]{9, 0, 0, 0};
        if (stack.is(ModItems.ABYSSIUM_BLOCK.get())) return new int[]{0, 9, 0, 0};
        if (stack.is(ModItems.POLYMETAL_BLOCK.get())) return new int[]{0, 0, 0, 9};
        if (stack.is(ModBlocks.POLYMETAL_GRAVEL.get().asItem())) return new int[]{0, 0, 0, 4};
        if (stack.is(ModItems.GRUDGE_DECO_BLOCK.get())) return new int[]{18, 0, 0, 0};
        // Yields 81 grudge plus whatever the block stores, so stored {2,3,4,5} gives {83,3,4,5}.
        if (stack.is(ModItems.COMPRESSED_GRUDGE_BLOCK.get())) {
            int[] carried = carriedMaterials(stack);
            return new int[]{81 + carried[0], carried[1], carried[2], carried[3]};
        }
        // The bound 8 gives 10..17 per slot for a small egg and 90..97 for a large one, not scaled
        // by 9.
        if (stack.getItem() instanceof ConstructionEggItem egg) {
            return egg.small()
                    ? blockRange(random, 10, 8, false)
                    : blockRange(random, 90, 8, false);
        }
        // kaitai returns null for an entity type in none of the sets, so such a spawn egg counts
        // as not recyclable.
        if (stack.getItem() instanceof DeferredSpawnEggItem spawnEgg) {
            return kaitai(spawnEgg.getType(stack), random);
        }
        return equipment(stack, random);
    }

    /**
     * Anything other than a four-element "mats" array, including a missing tag or key, falls back
     * to four zeros, so callers can always index 0..3.
     */
    public static int[] carriedMaterials(ItemStack stack) {
        CompoundTag tag = StackData.get(stack);
        int[] mats = tag == null ? new int[0] : tag.getIntArray("mats").orElse(new int[0]);
        return mats.length == 4 ? mats : new int[4];
    }

    /**
     * True for exactly the brackets that kaitai rolls with blocks set, meaning their amounts are
     * multiples of 9.
     */
    public static boolean usesBlocks(EntityType<?> type) {
        return LARGE_ABYSSAL.contains(type)
                || CRUISER_KANMUSU.contains(type)
                || LARGE_KANMUSU.contains(type);
    }

    /**
     * Small and large come from runtime config; with small 20 the range is (int)5.0+1 = 6, giving
     * 20..25 per slot, and the +1 keeps the bound positive for any non-negative config value. The
     * sets are tested in order, so a type listed in two sets takes the first bracket.
     */
    public static int[] kaitai(EntityType<?> type, RandomSource random) {
        int small = ShipRuntimeConfig.recycleSmall();
        int large = ShipRuntimeConfig.recycleLarge();
        if (SMALL_ABYSSAL.contains(type)) return blockRange(random, 12, 8, false);
        if (LARGE_ABYSSAL.contains(type)) return blockRange(random, 10, 3, true);
        if (SMALL_KANMUSU.contains(type)) return blockRange(random, small, (int) (small * 0.25F) + 1, false);
        if (CRUISER_KANMUSU.contains(type)) return blockRange(random, large, (int) (large * 0.25F) + 1, true);
        // The range is large+1, so with large 30 each slot rolls 30..60 and then ×9 gives
        // 270..540.
        if (LARGE_KANMUSU.contains(type)) return blockRange(random, large, large + 1, true);
        return null;
    }

    /**
     * Each slot rolls on its own as base plus 0..range-1, times 9 when blocks is set; base 10,
     * range 3 with blocks gives 90, 99 or 108.
     */
    private static int[] blockRange(RandomSource random, int base, int range, boolean blocks) {
        int[] mats = new int[4];
        for (int i = 0; i < 4; i++) mats[i] = (base + random.nextInt(range)) * (blocks ? 9 : 1);
        return mats;
    }

    /**
     * A null type means the item is not equipment, so the result is null. A type with no table row
     * is still recyclable but yields four zeros.
     */
    private static int[] equipment(ItemStack stack, RandomSource random) {
        Integer type = EquipRoll.typeOf(stack.getItem());
        if (type == null) return null;
        int[][] rates = RECYCLE.get(type);
        if (rates == null) return new int[4];
        int[] mats = new int[4];
        // Each row is {width, minimum}, so type 0's ammo row {5, 11} gives 11..15.
        for (int i = 0; i < 4; i++) mats[i] = random.nextInt(rates[i][0]) + rates[i][1];
        return mats;
    }

    /**
     * Keys are EquipRoll type ids and map to one {width, minimum} pair per slot. Map.ofEntries
     * rejects duplicate keys, so a repeated id fails when the class initialises, and types 6/8/10
     * and 7/9/11 share identical rows.
     */
    private static final Map<Integer, int[][]> RECYCLE = Map.ofEntries(
            Map.entry(0, new int[][]{{4, 5}, {4, 5}, {5, 11}, {3, 3}}),
            Map.entry(1, new int[][]{{7, 10}, {7, 10}, {8, 16}, {6, 6}}),
            Map.entry(2, new int[][]{{10, 50}, {15, 70}, {35, 90}, {20, 80}}),
            Map.entry(3, new int[][]{{60, 170}, {70, 210}, {80, 250}, {50, 130}}),
            Map.entry(4, new int[][]{{4, 8}, {5, 8}, {6, 12}, {4, 5}}),
            Map.entry(5, new int[][]{{20, 60}, {25, 70}, {30, 80}, {15, 45}}),
            Map.entry(6, new int[][]{{20, 80}, {30, 100}, {40, 120}, {50, 150}}),
            Map.entry(8, new int[][]{{20, 80}, {30, 100}, {40, 120}, {50, 150}}),
            Map.entry(10, new int[][]{{20, 80}, {30, 100}, {40, 120}, {50, 150}}),
            Map.entry(7, new int[][]{{50, 130}, {60, 170}, {70, 210}, {75, 230}}),
            Map.entry(9, new int[][]{{50, 130}, {60, 170}, {70, 210}, {75, 230}}),
            Map.entry(11, new int[][]{{50, 130}, {60, 170}, {70, 210}, {75, 230}}),
            Map.entry(12, new int[][]{{12, 3}, {14, 5}, {14, 5}, {16, 11}}),
            Map.entry(13, new int[][]{{10, 40}, {15, 50}, {20, 60}, {25, 80}}),
            Map.entry(28, new int[][]{{3, 4}, {4, 7}, {5, 9}, {2, 4}}),
            Map.entry(29, new int[][]{{25, 35}, {30, 45}, {40, 70}, {20, 40}}),
            Map.entry(18, new int[][]{{3, 3}, {4, 4}, {2, 2}, {2, 2}}),
            Map.entry(19, new int[][]{{15, 35}, {20, 45}, {10, 25}, {5, 15}}),
            Map.entry(22, new int[][]{{40, 120}, {50, 150}, {30, 80}, {60, 180}}),
            Map.entry(23, new int[][]{{70, 190}, {85, 230}, {55, 150}, {90, 250}}),
            Map.entry(25, new int[][]{{5, 5}, {3, 4}, {2, 2}, {2, 2}}),
            Map.entry(24, new int[][]{{4, 5}, {5, 9}, {4, 4}, {3, 3}}),
            Map.entry(26, new int[][]{{2, 2}, {3, 3}, {4, 4}, {2, 2}}),
            Map.entry(20, new int[][]{{3, 4}, {4, 7}, {5, 8}, {2, 4}}),
            Map.entry(21, new int[][]{{20, 30}, {25, 40}, {30, 50}, {15, 20}}),
            Map.entry(14, new int[][]{{7, 12}, {6, 10}, {5, 9}, {4, 7}}),
            Map.entry(15, new int[][]{{40, 110}, {35, 90}, {30, 70}, {25, 50}}),
            Map.entry(27, new int[][]{{4, 4}, {3, 3}, {2, 2}, {2, 2}}),
            Map.entry(16, new int[][]{{35, 90}, {25, 80}, {15, 45}, {20, 60}}),
            Map.entry(17, new int[][]{{70, 200}, {55, 170}, {25, 90}, {40, 130}}));

    /**
     * Rolled as 12..19 per slot with no scaling. Like the other sets, it calls get() when the
     * class initialises, so ShipRecycle must not load before these entity types exist, and Set.of
     * rejects a duplicate entry.
     */
    private static final Set<EntityType<?>> SMALL_ABYSSAL = Set.of(
            ModEntities.ABYSSAL_DESTROYER_I.get(),
            ModEntities.ABYSSAL_DESTROYER_RO.get(),
            ModEntities.ABYSSAL_DESTROYER_HA.get(),
            ModEntities.ABYSSAL_DESTROYER_NI.get(),
            ModEntities.HEAVY_CRUISER_RI.get(),
            ModEntities.HEAVY_CRUISER_NE.get(),
            ModEntities.TRANSPORT_WA.get(),
            ModEntities.SUBMARINE_KA.get(),
            ModEntities.SUBMARINE_YO.get(),
            ModEntities.SUBMARINE_SO.get());

    /**
     * Rolled as 10..12 then ×9, so 90..108 per slot.
     */
    private static final Set<EntityType<?>> LARGE_ABYSSAL = Set.of(
            ModEntities.CARRIER_WO.get(),
            ModEntities.BATTLESHIP_RU.get(),
            ModEntities.BATTLESHIP_TA.get(),
            ModEntities.BATTLESHIP_RE.get(),
            ModEntities.CARRIER_HIME.get(),
            ModEntities.AIRFIELD_HIME.get(),
            ModEntities.BATTLESHIP_HIME.get(),
            ModEntities.DESTROYER_HIME.get(),
            ModEntities.HARBOUR_HIME.get(),
            ModEntities.ISOLATED_HIME.get(),
            ModEntities.MIDWAY_HIME.get(),
            ModEntities.NORTHERN_HIME.get(),
            ModEntities.CARRIER_WD.get(),
            ModEntities.SUBMARINE_HIME.get(),
            ModEntities.CA_HIME.get(),
            ModEntities.SUBMARINE_NEW_HIME.get());

    /**
     * Config-driven small bracket, unscaled.
     */
    private static final Set<EntityType<?>> SMALL_KANMUSU = Set.of(
            ModEntities.SUBMARINE_U511.get(),
            ModEntities.SUBMARINE_RO500.get(),
            ModEntities.AKATSUKI.get(),
            ModEntities.HIBIKI.get(),
            ModEntities.IKAZUCHI.get(),
            ModEntities.INAZUMA.get(),
            ModEntities.SHIMAKAZE.get());

    /**
     * Uses the large config base with a quarter-width range, then ×9; large 30 gives 30..37, so
     * 270..333.
     */
    private static final Set<EntityType<?>> CRUISER_KANMUSU = Set.of(
            ModEntities.ATAGO.get(),
            ModEntities.TAKAO.get(),
            ModEntities.TENRYUU.get(),
            ModEntities.TATSUTA.get());

    /**
     * The widest bracket: the range is large+1, so a roll can nearly double the base before the
     * ×9.
     */
    private static final Set<EntityType<?>> LARGE_KANMUSU = Set.of(
            ModEntities.KONGOU.get(),
            ModEntities.HIEI.get(),
            ModEntities.HARUNA.get(),
            ModEntities.KIRISHIMA.get(),
            ModEntities.NAGATO.get(),
            ModEntities.YAMATO.get(),
            ModEntities.CARRIER_KAGA.get(),
            ModEntities.CARRIER_AKAGI.get());
}
