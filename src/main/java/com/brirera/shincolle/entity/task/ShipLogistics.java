/*
 * Runs the per-ship logistics that a PlayableShipEntity drives through tick(). Each call resizes
 * cargo pages from the equipped drums and updates chunk loading. Only when auto-pump is on and the
 * fluid rate is non-zero does it go on to pump a fluid source from below the ship into cargo and
 * gather experience orbs into bottles. Drum counts and their enchantments give the transfer rate,
 * which here only decides whether pumping may run at all. Chunk tickets live in a ShipChunkLoader;
 * the static handlers release them for the ships of a player who logs out, and for every loaded
 * ship when the server stops.
 */
package com.brirera.shincolle.entity.task;

import com.brirera.shincolle.config.LogisticsConfig;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.TransportWaEntity;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.inventory.CargoFluidHandler;
import com.brirera.shincolle.inventory.ShipCargoInventory;
import com.brirera.shincolle.item.LegacySupportEquipmentItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BucketPickup;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.wrappers.BucketPickupHandlerWrapper;
import net.neoforged.neoforge.items.ItemHandlerHelper;

@EventBusSubscriber(modid="shincolle")
public final class ShipLogistics
{
   /**
    * Owning ship; equipment, cargo, level, owner and tick count are all read through it.
    */
   private final PlayableShipEntity ship;
   /**
    * Holds this ship's chunk tickets between ticks so they can be released later.
    */
   private final ShipChunkLoader chunks = new ShipChunkLoader();
   private boolean autoPump;
   /**
    * Experience carried over between calls; every completed bottle uses 8 points, so any surplus
    * or remainder under 8 waits for the next call.
    */
   private int collectedExperience;

   public ShipLogistics(PlayableShipEntity ship)
   {
      this.ship = ship;
   }

   public boolean autoPump()
   {
      return autoPump;
   }

   public void setAutoPump(boolean value)
   {
      autoPump = value;
   }

   /**
    * Each matching slot adds one no matter how many items it holds, so a slot with a stack of
    * drums still counts once.
    */
   public int count(LegacySupportEquipment type)
   {
      int count = 0;
      for(int i = 0; i < ship.equipment().getSlots(); ++i)
      {
         if(ship.equipment().getStackInSlot(i).getItem() instanceof LegacySupportEquipmentItem item
               && item.definition() == type)
         {
            ++count;
         }
      }
      return count;
   }

   public void refreshCargo()
   {
      // Base pages are 3 for a TransportWaEntity and 1 otherwise, plus one per transport, fuel or
      // empty drum; for example, an ordinary ship with two fuel drums gets 3 pages.
      ship.cargo().setPages((ship instanceof TransportWaEntity ? 3 : 1)
            + count(LegacySupportEquipment.TRANSPORT_DRUM)
            + count(LegacySupportEquipment.FUEL_DRUM) + count(LegacySupportEquipment.EMPTY_DRUM));
   }

   public int transferRate(boolean energy)
   {
      LegacySupportEquipment type = energy
            ? LegacySupportEquipment.EMPTY_DRUM : LegacySupportEquipment.FUEL_DRUM;
      // A married TransportWaEntity counts one extra drum, so its rate is above zero even with no
      // drums fitted.
      int drums = count(type) + (ship instanceof TransportWaEntity && ship.isMarried() ? 1 : 0);
      int enchantments = 0;
      for(int i = 0; i < ship.equipment().getSlots(); ++i)
      {
         ItemStack stack = ship.equipment().getStackInSlot(i);
         if(stack.getItem() instanceof LegacySupportEquipmentItem item && item.definition() == type)
         {
            // Adds the number of distinct enchantments on each matching drum, not their levels.
            enchantments += stack.getEnchantments().size();
         }
      }
      // Rate is (drums * base + enchantments * per-enchantment) * 16 * (level / 10 + 1), computed
      // in long. With the fluid defaults, 2 drums, 1 enchantment and level 25, that gives (80 + 5)
      // * 16 * 3 = 4080.
      long rate = ((long) drums * LogisticsConfig.value(
            energy ? LogisticsConfig.ENERGY_RATE : LogisticsConfig.FLUID_RATE, energy ? 400 : 40)
            + (long) enchantments * LogisticsConfig.value(
            energy ? LogisticsConfig.ENERGY_ENCHANT_RATE
                  : LogisticsConfig.FLUID_ENCHANT_RATE, energy ? 100 : 5)) * 16L
            * (ship.getShipLevel() / 10 + 1);
      // Clamps to int range so large config values cannot wrap to a negative rate.
      return (int) Math.min(Integer.MAX_VALUE, rate);
   }

   public void tick()
   {
      // Cargo pages and chunk state update before the early return, so they stay current even when
      // auto-pump is off.
      refreshCargo();
      updateChunks();

      if(!autoPump || transferRate(false) == 0 || !ship.isAlive())
      {
         return;
      }

      // 等级越高，泵送间隔越短（64/32/16/8/4 刻）。
      int level = ship.getShipLevel();
      // Level 100 falls in the 75+ band and pumps every 16 ticks; anything under 30 waits 64
      // ticks.
      int interval = level >= 145 ? 4 : level >= 115 ? 8 : level >= 75 ? 16 : level >= 30 ? 32 : 64;
      if(ship.tickCount % interval == 0)
      {
         pump();
      }
      // 每 4 刻吸取一次附近的经验球。
      if((ship.tickCount & 3) == 0)
      {
         collectExperience();
      }
   }

   /// 吸引附近的经验球，每累积 8 点经验把一个玻璃瓶换成一瓶附魔之瓶。
   private void collectExperience()
   {
      ShipCargoInventory cargo = ship.cargo();
      // Only the first slot that holds glass bottles is used; without one, orbs are neither pulled
      // nor absorbed.
      int bottle = -1;
      for(int i = 0; i < cargo.getSlots(); ++i)
      {
         if(cargo.getStackInSlot(i).is(Items.GLASS_BOTTLE))
         {
            bottle = i;
            break;
         }
      }
      if(bottle < 0)
      {
         return;
      }
      // Searches the bounding box grown by 7 blocks on every side.
      for(ExperienceOrb orb : ship.level().getEntitiesOfClass(
            ExperienceOrb.class, ship.getBoundingBox().inflate(7.0D)))
      {
         // Orbs more than 3 blocks away (squared distance 9) are pulled by a quarter of their
         // offset to the ship and kept; nearer ones are absorbed and removed.
         if(ship.distanceToSqr(orb) > 9.0D)
         {
            orb.setDeltaMovement(orb.getDeltaMovement().add(ship.position()
                  .subtract(orb.position()).scale(0.25D)));
            continue;
         }
         collectedExperience += orb.getValue();
         orb.discard();
      }
      if(collectedExperience < 8)
      {
         return;
      }
      ItemStack output = new ItemStack(Items.EXPERIENCE_BOTTLE);
      // A lone bottle is swapped in place, which frees its slot for the new item.
      if(cargo.getStackInSlot(bottle).getCount() == 1)
      {
         cargo.setStackInSlot(bottle, output);
      }
      else
      {
         // Simulates the insert first so no bottle is removed when the output has no room; the
         // experience is then kept for a later call.
         if(!ItemHandlerHelper.insertItemStacked(cargo, output, true).isEmpty())
         {
            return;
         }
         cargo.extractItem(bottle, 1, false);
         ItemHandlerHelper.insertItemStacked(cargo, output, false);
      }
      // At most one bottle is made per call, even with 16 or more points stored.
      collectedExperience -= 8;
   }

   public boolean pump()
   {
      // Needs a server level, an online owner allowed to build, and a non-zero fluid rate.
      if(!(ship.level() instanceof ServerLevel level) || ship.getOwnerPlayer() == null
            || !ship.getOwnerPlayer().mayBuild() || transferRate(false) == 0)
      {
         return false;
      }
      CargoFluidHandler cargo = new CargoFluidHandler(ship.cargo());
      BlockPos origin = ship.blockPosition();
      // Scans the 3x3 columns under the ship layer by layer, from its own block down to 3 below,
      // and stops at the first source it can take; at most one block is handled per call.
      for(int depth = 0; depth <= 3; ++depth)
      {
         for(int x = -1; x <= 1; ++x)
         {
            for(int z = -1; z <= 1; ++z)
            {
               BlockPos pos = origin.offset(x, -depth, z);
               if(!level.hasChunkAt(pos) || !level.mayInteract(ship.getOwnerPlayer(), pos)
                     || level.getFluidState(pos).isEmpty() || !level.getFluidState(pos).isSource())
               {
                  continue;
               }
               BlockState state = level.getBlockState(pos);
               // Bucket-pickup blocks go through a wrapper acting as the owner; other blocks use
               // the fluid capability on their top face.
               IFluidHandler source = state.getBlock() instanceof BucketPickup pickup
                     ? new BucketPickupHandlerWrapper(ship.getOwnerPlayer(), pickup, level, pos)
                     : FluidUtil.getFluidHandler(level, pos, Direction.UP).orElse(null);
               if(source == null)
               {
                  continue;
               }
               FluidStack fluid = source.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
               // Skips sources whose whole simulated drain would not fit in cargo, so nothing is
               // ever taken in part.
               if(fluid.isEmpty()
                     || cargo.fill(fluid, IFluidHandler.FluidAction.SIMULATE) != fluid.getAmount())
               {
                  continue;
               }
               // 无限水源/熔岩源只向货舱注入，不移除方块。
               if(state.getBlock() instanceof LiquidBlock
                     && isInfinite(level, pos, fluid.getFluid()))
               {
                  return cargo.fill(fluid, IFluidHandler.FluidAction.EXECUTE) == fluid.getAmount();
               }
               // Posts a break event as the owner so protection handlers can cancel the removal; a
               // cancelled block is skipped and the scan goes on.
               if(NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(
                     level, pos, state, ship.getOwnerPlayer())).isCanceled())
               {
                  continue;
               }
               // Success means a non-empty stack was actually moved into cargo.
               return !FluidUtil.tryFluidTransfer(cargo, source, fluid.getAmount(), true).isEmpty();
            }
         }
      }
      return false;
   }

   private boolean isInfinite(ServerLevel level, BlockPos pos, Fluid fluid)
   {
      // Depth defaults are 12 for water and 8 for lava; any other fluid gives -1 and is never
      // infinite.
      int depth = fluid == Fluids.WATER
            ? LogisticsConfig.value(LogisticsConfig.INFINITE_WATER_DEPTH, 12)
            : fluid == Fluids.LAVA ? LogisticsConfig.value(LogisticsConfig.INFINITE_LAVA_DEPTH, 8) : -1;
      if(depth < 0)
      {
         return false;
      }
      // 随机抽查三列，每列向下都须是同种流体才视为无限。
      for(int sample = 0; sample < 3; ++sample)
      {
         // Offsets are each in -1..1, so the columns sit inside the 3x3 area around pos, and the
         // same column may be drawn more than once.
         int x = ship.getRandom().nextInt(3) - 1;
         int z = ship.getRandom().nextInt(3) - 1;
         for(int y = 0; y < depth; ++y)
         {
            BlockPos check = pos.offset(x, -y, z);
            // isSame also accepts the flowing form of the fluid; an unloaded chunk counts as
            // failure.
            if(!level.hasChunkAt(check) || !level.getFluidState(check).getType().isSame(fluid))
            {
               return false;
            }
         }
      }
      return true;
   }

   /// 主人在线且装备罗盘时保持所在区块加载。
   private void updateChunks()
   {
      if(!(ship.level() instanceof ServerLevel level))
      {
         return;
      }
      // Mode defaults to 2 and is passed to the loader as it stands.
      int mode = LogisticsConfig.value(LogisticsConfig.CHUNK_MODE, 2);
      // Eligible only while the ship is alive, its owner is online in the server's player list,
      // and at least one compass is equipped.
      boolean eligible = ship.isAlive() && ship.getOwnerUUID() != null
            && level.getServer().getPlayerList().getPlayer(ship.getOwnerUUID()) != null
            && count(LegacySupportEquipment.COMPASS_EQUIPMENT) > 0;
      chunks.update(level, ship.getUUID(), ship.chunkPosition(), mode, eligible);
   }

   public int forcedCount()
   {
      return chunks.forcedCount();
   }

   public void releaseChunks()
   {
      chunks.release();
   }

   /**
    * Adds the loader's ticket controller while ticket controllers are being registered.
    */
   public static void register(RegisterTicketControllersEvent event)
   {
      event.register(ShipChunkLoader.CONTROLLER);
   }

   @SubscribeEvent
   public static void logout(PlayerEvent.PlayerLoggedOutEvent event)
   {
      if(event.getEntity().getServer() == null)
      {
         return;
      }
      // Walks every entity in every level to find all ships owned by the player who logs out.
      for(ServerLevel level : event.getEntity().getServer().getAllLevels())
      {
         for(Entity entity : level.getAllEntities())
         {
            if(entity instanceof PlayableShipEntity candidate
                  && event.getEntity().getUUID().equals(candidate.getOwnerUUID()))
            {
               candidate.logistics().releaseChunks();
            }
         }
      }
   }

   @SubscribeEvent
   public static void stopping(ServerStoppingEvent event)
   {
      // Releases the chunks of every ship still loaded before the server shuts down.
      for(ServerLevel level : event.getServer().getAllLevels())
      {
         for(Entity entity : level.getAllEntities())
         {
            if(entity instanceof PlayableShipEntity ship)
            {
               ship.logistics().releaseChunks();
            }
         }
      }
   }
}
