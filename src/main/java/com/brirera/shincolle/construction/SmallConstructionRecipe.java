/*
 * Holds a validated small-construction recipe: its id, material cost, duration in ticks and output
 * item supplier.
 */
package com.brirera.shincolle.construction;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record SmallConstructionRecipe(String id, ConstructionMaterials materials, int durationTicks, Supplier<? extends Item> outputItem) {
    /**
     * Rejects a blank id, null parts or a duration of 0 or less.
     */
    public SmallConstructionRecipe {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("recipe id cannot be blank");
        if (materials == null || outputItem == null) throw new IllegalArgumentException("materials and output are required");
        if (durationTicks <= 0) throw new IllegalArgumentException("duration must be positive");
    }
    /**
     * Creates a new one-item stack on every call.
     */
    public ItemStack outputStack() { return new ItemStack(outputItem.get()); }
}
