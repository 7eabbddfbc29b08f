package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.ListTagExt;

import net.minecraft.class_2499;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every class_2499 implement ListTagExt; this mixin adds no members of its own.
 */
@Mixin(class_2499.class)
public abstract class ListTagInject implements ListTagExt
{
}
