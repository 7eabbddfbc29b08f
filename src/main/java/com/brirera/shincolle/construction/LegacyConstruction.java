/*
 * Holds the build rules shared by the small and large shipyards: the build-type codes, the
 * per-material minimum, the power goal derived from the four material amounts, and the item a
 * finished build yields. Callers pass small to choose the rule set, and result sends ship types to
 * shipResult and every other type to equipResult.
 */
package com.brirera.shincolle.construction;

import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.item.ConstructionEggItem;

import net.minecraft.core.HolderLookup;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Shared construction rules for the small and large dockyards.
 */
public final class LegacyConstruction {

    public static final int NONE = 0;
    public static final int SHIP = 1;
    public static final int EQUIP = 2;
    public static final int SHIP_LOOP = 3;
    public static final int EQUIP_LOOP = 4;
    public static final int SMALL_MINIMUM = 16;
    public static final int LARGE_MINIMUM = 100;

    private LegacyConstruction() {
    }

    public static boolean isShip(int buildType) {
        return buildType == SHIP || buildType == SHIP_LOOP;
    }

    public static boolean isLoop(int buildType) {
        return buildType == SHIP_LOOP || buildType == EQUIP_LOOP;
    }

    /**
     * Each material must reach the minimum, 16 for small or 100 for large; an empty array passes.
     */
    public static boolean canBuild(int[] materials, boolean small) {
        int minimum = small ? SMALL_MINIMUM : LARGE_MINIMUM;
        for (int amount : materials) {
            if (amount < minimum) {
                return false;
            }
        }
        return true;
    }

    public static int goalPower(int[] materials, boolean small) {
        if (!canBuild(materials, small)) {
            return 0;
        }
        // Only material above the minimum adds time: large 100/100/100/150 gives extra 50 and
        // 460800 + 256 * 50 = 473600.
        int extra = materials[0] + materials[1] + materials[2] + materials[3]
                - (small ? SMALL_MINIMUM * 4 : LARGE_MINIMUM * 4);
        return small ? 57_600 + 2_100 * extra : 460_800 + 256 * extra;
    }

    public static ItemStack shipResult(int[] materials, boolean small) {
        return ConstructionEggItem.withMaterials(small ? ModItems.SMALL_SHIP_EGG.get()
                : ModItems.LARGE_SHIP_EGG.get(), materials);
    }

    public static ItemStack equipResult(int[] materials, boolean small, RandomSource random,
            HolderLookup.Provider registries) {
        if (!small) {
            return EquipRoll.roll(materials, false, random, registries);
        }
        int total = materials[0] + materials[1] + materials[2] + materials[3];
        // A small build yields equipment with chance total/128, capped at 1, so a total of 64
        // gives 0.5. Otherwise it gives, with even odds, 11-21 ammo containers or 2-3 heavy ones.
        float equipRate = Math.min(1F, total / 128F);
        if (random.nextFloat() < equipRate) {
            return EquipRoll.roll(materials, true, random, registries);
        }
        return random.nextInt(2) == 0
                ? new ItemStack(ModItems.AMMO_CONTAINER.get(), 11 + random.nextInt(11))
                : new ItemStack(ModItems.HEAVY_AMMO_CONTAINER.get(), 2 + random.nextInt(2));
    }

    public static ItemStack result(int buildType, int[] materials, boolean small,
            RandomSource random, HolderLookup.Provider registries) {
        return isShip(buildType) ? shipResult(materials, small)
                : equipResult(materials, small, random, registries);
    }

    /**
     * Remaining build time as hh:mm:ss, assuming 20 ticks per second.
     */
    public static String timeLeft(int goal, int consumed, int buildSpeed) {
        // Dividing by buildSpeed truncates to whole ticks before scaling to seconds. Goal 460800
        // with nothing consumed at speed 48 gives 9600 ticks, 480 seconds, 00:08:00; a buildSpeed
        // of 0 throws ArithmeticException.
        int seconds = (int) ((goal - consumed) / buildSpeed * 0.05F);
        return String.format("%02d:%02d:%02d",
                seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }
}
