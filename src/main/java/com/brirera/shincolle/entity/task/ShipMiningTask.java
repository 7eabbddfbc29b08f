/*
 * Provides the mining work mode. A ship needs a pickaxe in cargo slot 16, enough grudge, and
 * enough pickaxe-mineable blocks around it. It then rolls one weighted drop from the loot rows
 * that match its dimension and biome, keeping only rows its level, height and pickaxe tier meet.
 * The drop goes into cargo, and any overflow is dropped as an item entity. Costs and rewards are
 * applied only after a drop is made.
 */
package com.brirera.shincolle.entity.task;

import com.brirera.shincolle.config.ShipTaskConfig;
import com.brirera.shincolle.entity.PlayableShipEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.items.ItemHandlerHelper;

public final class ShipMiningTask
{
   public static final int GRUDGE_COST = 300;
   public static final int EXPERIENCE_REWARD = 10;
   public static final int MORALE_COST = 200;
   public static final int BASE_DURATION_TICKS = 100;
   public static final int RANDOM_DURATION_TICKS = 200;
   public static final int REQUIRED_ROCK_BLOCKS = 121;

   private ShipMiningTask() {}

   public static java.util.Optional<ItemStack> pickaxe(PlayableShipEntity ship)
   {
      // Only slot 16 is checked; any other item there yields empty.
      ItemStack stack = ship.cargo().getStackInSlot(16);
      return stack.getItem() instanceof PickaxeItem
            ? java.util.Optional.of(stack) : java.util.Optional.empty();
   }

   /// 统计中心周围 7x8x7 范围内可用镐挖掘的方块，达到所需数量即可采矿。
   public static boolean hasMiningGround(ServerLevel level, BlockPos center)
   {
      int rocks = 0;
      // The 7x8x7 box spans y-3 to y+4, 392 positions, and returns as soon as the 121st matching
      // block is seen.
      for(BlockPos pos : BlockPos.betweenClosed(
            center.offset(-3, -3, -3), center.offset(3, 4, 3)))
      {
         if(level.getBlockState(pos).is(BlockTags.MINEABLE_WITH_PICKAXE)
               && ++rocks >= REQUIRED_ROCK_BLOCKS)
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Ranks a tier by its incorrect-for-drops tag: netherite 4, diamond 3, iron 2, stone 1; wood,
    * gold and any tier with another tag rank 0.
    */
   private static int toolLevel(Tier tier)
   {
      TagKey<Block> incorrect = tier.getIncorrectBlocksForDrops();
      if(incorrect.equals(BlockTags.INCORRECT_FOR_NETHERITE_TOOL))
      {
         return 4;
      }
      if(incorrect.equals(BlockTags.INCORRECT_FOR_DIAMOND_TOOL))
      {
         return 3;
      }
      if(incorrect.equals(BlockTags.INCORRECT_FOR_IRON_TOOL))
      {
         return 2;
      }
      if(incorrect.equals(BlockTags.INCORRECT_FOR_STONE_TOOL))
      {
         return 1;
      }
      return 0;
   }

   /// 成功时加权抽取一条掉落，数量在区间内随机并按时运放大。
   public static boolean complete(
         PlayableShipEntity ship, ServerLevel level, ItemStack pickaxe)
   {
      if(!ShipTaskConfig.enabled(ShipWorkMode.MINING))
      {
         return false;
      }
      // Grudge is checked here but only used up once a drop has been made, so an empty loot pool
      // costs nothing.
      if(ship.getGrudge() < ShipTaskConfig.grudgeCost(ShipWorkMode.MINING)
            || !(pickaxe.getItem() instanceof PickaxeItem tool))
      {
         return false;
      }
      if(!hasMiningGround(level, ship.blockPosition()))
      {
         return false;
      }

      List<Entry> eligible = entries(level.dimension(), level.getBiome(ship.blockPosition())).stream()
            .filter(entry -> ship.getShipLevel() >= entry.shipLevel
                  && ship.getBlockY() <= entry.maximumY
                  && toolLevel(tool.getTier()) >= entry.toolLevel)
            .toList();
      int totalWeight = eligible.stream().mapToInt(Entry::weight).sum();
      if(totalWeight <= 0)
      {
         return false;
      }

      // Walks the cumulative weights. With weights 5, 3, 2 (total 10) and a roll of 6, 6 - 5 = 1
      // and 1 - 3 = -2, so the second entry is chosen.
      int roll = ship.getRandom().nextInt(totalWeight);
      // The last entry is only a fallback; a roll below the total always breaks out of the loop
      // first.
      Entry selected = eligible.get(eligible.size() - 1);
      for(Entry entry : eligible)
      {
         roll -= entry.weight;
         if(roll < 0)
         {
            selected = entry;
            break;
         }
      }

      // Count is uniform over minimum..maximum inclusive; if maximum is not above minimum, it
      // stays at minimum.
      int count = selected.minimum + (selected.maximum > selected.minimum
            ? ship.getRandom().nextInt(selected.maximum - selected.minimum + 1) : 0);
      int fortune = EnchantmentHelper.getItemEnchantmentLevel(
            level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.FORTUNE),
            pickaxe);
      if(ship.hasEffect(MobEffects.LUCK))
      {
         fortune += ship.getEffect(MobEffects.LUCK).getAmplifier() + 1;
      }
      if(selected.fortuneScale > 0.0F)
      {
         // For example, 2 items with fortune 3 and scale 0.5 give 2 * 2.5 = 5, truncated, and
         // never less than 1; a scale of 0 leaves the count unchanged.
         count = Math.max(1, (int) (count * (1.0F + fortune * selected.fortuneScale)));
      }
      ItemStack result = new ItemStack(selected.item.get(), count);
      ItemStack remainder = ItemHandlerHelper.insertItemStacked(ship.cargo(), result, false);
      if(!remainder.isEmpty())
      {
         level.addFreshEntity(new ItemEntity(
               level, ship.getX(), ship.getY() + 0.5D, ship.getZ(), remainder));
      }
      ship.consumeGrudge(ShipTaskConfig.grudgeCost(ShipWorkMode.MINING));
      ship.addShipExperience(ShipTaskConfig.experienceReward(ShipWorkMode.MINING));
      ship.addMorale(-MORALE_COST);
      return true;
   }

   public static List<Entry> entries(ResourceKey<Level> dimension, Holder<Biome> biome)
   {
      List<Entry> result = new java.util.ArrayList<>();
      for(MiningLootTable.Row row : MiningLootTable.matching(dimension, biome))
      {
         Item item = MiningLootTable.itemOf(row);
         // fortunePercent is turned into a fraction, so 50 becomes 0.5; the item is looked up once
         // and captured by the supplier.
         result.add(new Entry(() -> item, row.weight(), row.minimum(), row.maximum(),
               row.shipLevel(), row.maximumY(), row.toolLevel(), row.fortunePercent() * 0.01F));
      }
      return result;
   }

   public record Entry(Supplier<? extends Item> item, int weight, int minimum, int maximum,
         int shipLevel, int maximumY, int toolLevel, float fortuneScale)
   {
   }
}
