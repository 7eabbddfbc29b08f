/*
 * Decides whether a stack counts as a task's template stack. Identical items, or items sharing a
 * task_variants tag, match by default; setting 18 then also requires the same item and damage, and
 * setting 20 requires the same component changes apart from damage. Unrelated items may still
 * match through a shared, most specific material tag, but only when setting 19 is on.
 */
package com.brirera.shincolle.entity.task;

import com.brirera.shincolle.entity.state.ShipTaskSettings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class TaskItemMatching
{
   public static boolean matches(
         ItemStack actual, ItemStack template, ShipTaskSettings settings)
   {
      if(actual.isEmpty() || template.isEmpty())
      {
         // Two empty stacks match; one empty stack never matches a non-empty one.
         return actual.isEmpty() && template.isEmpty();
      }
      boolean sameItem = ItemStack.isSameItem(actual, template);
      boolean sameFamily = sharesVariantFamily(actual, template);
      if(!sameItem && !sameFamily)
      {
         return settings.enabled(19)
               && sharesMaterial(actual, template);
      }
      if(settings.enabled(18)
            && (!sameItem || actual.getDamageValue() != template.getDamageValue()))
      {
         return false;
      }
      return !settings.enabled(20)
            || Objects.equals(tags(actual), tags(template));
   }

   private static Map<?, ?> tags(ItemStack stack)
   {
      // 比较组件变更时忽略耐久值。
      Map<Object, Object> data = new java.util.HashMap<>();
      for(Map.Entry<DataComponentType<?>, Optional<?>> entry : stack.getComponentsPatch().entrySet())
      {
         // Damage is left out so worn and unworn copies compare equal.
         if(entry.getKey() != DataComponents.DAMAGE)
         {
            data.put(entry.getKey(), entry.getValue());
         }
      }
      return data.isEmpty() ? null : data;
   }

   private static boolean sharesVariantFamily(ItemStack stack, ItemStack template)
   {
      // Takes the stack's tags under shincolle:task_variants/ and checks whether the template
      // carries any of them.
      java.util.List<TagKey<Item>> families = stack.getTags()
            .filter(tag -> tag.location().getNamespace().equals("shincolle")
                  && tag.location().getPath().startsWith("task_variants/")).toList();
      return families.stream().anyMatch(template::is);
   }

   private static Set<ResourceLocation> materialTags(ItemStack stack)
   {
      Set<ResourceLocation> tags = new HashSet<>();
      // Keeps every forge or c tag, but only shincolle tags under task_materials/.
      stack.getTags()
            .map(TagKey::location)
            .filter(tag -> tag.getNamespace().equals("forge")
                  || tag.getNamespace().equals("c")
                  || tag.getNamespace().equals("shincolle")
                        && tag.getPath().startsWith("task_materials/"))
            .forEach(tags::add);
      return tags;
   }

   private static boolean sharesMaterial(ItemStack actual, ItemStack template)
   {
      Set<ResourceLocation> left = materialTags(actual);
      Set<ResourceLocation> right = materialTags(template);
      Set<ResourceLocation> all = new HashSet<>(left);
      all.addAll(right);
      // 只比较最具体的材料标签：去掉有子路径标签的父标签。
      left.removeIf(parent -> all.stream().anyMatch(child ->
            child.getNamespace().equals(parent.getNamespace())
                  && child.getPath().startsWith(parent.getPath() + "/")));
      left.retainAll(right);
      return !left.isEmpty();
   }

   private TaskItemMatching() {}
}
