package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.InventoryExt;

import net.minecraft.world.entity.player.Inventory;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every Inventory implement InventoryExt; this mixin adds no members of its own.
 */
@Mixin(Inventory.class)
public abstract class InventoryInject implements InventoryExt
{
}
