/*
 * Finds the item handlers that a station block entity exposes on the faces enabled for a given
 * role, and reports whether any face exposes one at all.
 */
package com.brirera.shincolle.entity.task;

import com.brirera.shincolle.entity.state.ShipTaskSettings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

public final class TaskPorts
{
   public static List<IItemHandler> handlers(
         BlockEntity station, ShipTaskSettings settings, int role)
   {
      List<IItemHandler> handlers = new ArrayList<>();
      // Faces are visited in Direction.values() order, and the face index passed to settings is
      // get3DDataValue().
      for(Direction face : Direction.values())
      {
         if(!settings.side(role, face.get3DDataValue()))
         {
            continue;
         }
         IItemHandler handler = itemHandler(station, face);
         // Compares by identity, so a handler exposed on several faces is listed once.
         if(handler != null && handlers.stream().noneMatch(existing -> existing == handler))
         {
            handlers.add(handler);
         }
      }
      return handlers;
   }

   /// 任一面提供物品能力即视为可访问。
   public static boolean accessible(BlockEntity station)
   {
      for(Direction face : Direction.values())
      {
         if(itemHandler(station, face) != null)
         {
            return true;
         }
      }
      return false;
   }

   private static IItemHandler itemHandler(BlockEntity station, Direction face)
   {
      Level level = station.getLevel();
      // A block entity with no level yields no handler.
      return level == null ? null : level.getCapability(
            Capabilities.ItemHandler.BLOCK, station.getBlockPos(),
            station.getBlockState(), station, face);
   }

   private TaskPorts() {}
}
