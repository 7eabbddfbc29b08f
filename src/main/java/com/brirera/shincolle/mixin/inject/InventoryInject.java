package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.InventoryExt;

import net.minecraft.class_1661;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every class_1661 implement InventoryExt; this mixin adds no members of its own.
 */
@Mixin(class_1661.class)
public abstract class InventoryInject implements InventoryExt
{
}
