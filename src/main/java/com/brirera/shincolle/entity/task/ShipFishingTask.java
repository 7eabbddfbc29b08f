/*
 * Runs the ship's fishing job in two steps: findFishingWater picks a nearby column at least three
 * blocks of water deep, and complete later rechecks it, rolls the vanilla fishing loot table with
 * luck drawn from the rod, the Luck effect and the ship level, and stores the catch in cargo. Both
 * use hasRequiredDepth, and only complete spends grudge and grants experience and morale.
 */
package com.brirera.shincolle.entity.task;

import com.brirera.shincolle.config.ShipTaskConfig;
import com.brirera.shincolle.entity.PlayableShipEntity;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/** Fishing task that rolls the vanilla fishing loot table into the ship's cargo. */
public final class ShipFishingTask {
    public static final int GRUDGE_COST = 30;
    public static final int EXPERIENCE_REWARD = 20;
    public static final int MORALE_REWARD = 300;
    public static final int BASE_DURATION_TICKS = 400;
    public static final int RANDOM_DURATION_TICKS = 600;
    public static final int WATER_SEARCH_RADIUS = 5;
    public static final int REQUIRED_WATER_DEPTH = 3;
    private ShipFishingTask() {}

    /**
     * Only a fishing rod in cargo slot 16 counts; any other item there gives empty.
     */
    public static Optional<ItemStack> fishingRod(PlayableShipEntity ship) {
        ItemStack stack = ship.cargo().getStackInSlot(16);
        return stack.is(Items.FISHING_ROD) ? Optional.of(stack) : Optional.empty();
    }

    /** Searches outward ring by ring for a water column of the required depth. */
    public static Optional<BlockPos> findFishingWater(ServerLevel level, BlockPos center) {
        // Rings grow in Chebyshev distance from 0 to 5, so nearer columns come first: radius 0 is
        // the centre column and radius 1 the 8 columns around it. Each column is scanned from 5
        // above down to 5 below, so the highest qualifying top is returned.
        BlockPos.MutableBlockPos search = new BlockPos.MutableBlockPos();
        for (int radius = 0; radius <= WATER_SEARCH_RADIUS; radius++)
            for (int x = -radius; x <= radius; x++)
                for (int z = -radius; z <= radius; z++) {
                    if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                    for (int y = WATER_SEARCH_RADIUS; y >= -WATER_SEARCH_RADIUS; y--) {
                        search.set(center.getX() + x, center.getY() + y, center.getZ() + z);
                        // search is reused across iterations, so an immutable copy is returned.
                        if (hasRequiredDepth(level, search)) return Optional.of(search.immutable());
                    }
                }
        return Optional.empty();
    }

    private static boolean hasRequiredDepth(ServerLevel level, BlockPos top) {
        // Checks top and the two blocks below it for a fluid in the water tag; any non-water block
        // fails the column.
        for (int i = 0; i < REQUIRED_WATER_DEPTH; i++)
            if (!level.getFluidState(top.below(i)).is(FluidTags.WATER)) return false;
        return true;
    }

    public static boolean complete(PlayableShipEntity ship, ServerLevel level, BlockPos water, ItemStack rod) {
        // Every precondition is checked again because the water or cargo may have changed since
        // the search; a failure spends nothing.
        if (!ShipTaskConfig.enabled(ShipWorkMode.FISHING)
            || ship.getGrudge() < ShipTaskConfig.grudgeCost(ShipWorkMode.FISHING) || !rod.is(Items.FISHING_ROD) || !hasRequiredDepth(level, water))
            return false;
        // For example, Luck of the Sea II, a Luck effect of amplifier 0 and ship level 60 give 2 +
        // 1 + 0.9 = 3.9.
        float luck = EnchantmentHelper.getItemEnchantmentLevel(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
            .getOrThrow(Enchantments.LUCK_OF_THE_SEA), rod);
        if (ship.hasEffect(MobEffects.LUCK)) luck += ship.getEffect(MobEffects.LUCK).getAmplifier() + 1;
        luck += (ship.getShipLevel() / 100.0F) * 1.5F;
        LootParams params = new LootParams.Builder(level)
            .withParameter(LootContextParams.ORIGIN, water.getCenter())
            .withParameter(LootContextParams.TOOL, rod)
            .withParameter(LootContextParams.THIS_ENTITY, ship)
            .withLuck(luck)
            .create(LootContextParamSets.FISHING);
        // The roll uses a seed drawn from the ship's random source, with the water centre, rod and
        // ship as loot context.
        List<ItemStack> loot = level.getServer().reloadableRegistries().getLootTable(BuiltInLootTables.FISHING)
            .getRandomItems(params, ship.getRandom().nextLong());
        for (ItemStack stack : loot) {
            // Each caught stack fills cargo where it fits, and any remainder is dropped half a
            // block above the ship.
            ItemStack rest = ItemHandlerHelper.insertItemStacked(ship.cargo(), stack, false);
            if (!rest.isEmpty())
                level.addFreshEntity(new ItemEntity(level, ship.getX(), ship.getY() + 0.5D, ship.getZ(), rest));
        }
        // Costs and rewards apply once per completion, however many items were caught.
        ship.consumeGrudge(ShipTaskConfig.grudgeCost(ShipWorkMode.FISHING));
        ship.addShipExperience(ShipTaskConfig.experienceReward(ShipWorkMode.FISHING)); ship.addMorale(MORALE_REWARD);
        return true;
    }
}
