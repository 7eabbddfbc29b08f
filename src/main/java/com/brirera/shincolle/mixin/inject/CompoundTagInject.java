package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.CompoundTagExt;

import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every class_2487 implement CompoundTagExt; this mixin adds no members of its own.
 */
@Mixin(class_2487.class)
public abstract class CompoundTagInject implements CompoundTagExt
{
}
