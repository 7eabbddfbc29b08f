package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.ResourceKeyExt;

import net.minecraft.class_5321;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every class_5321 implement ResourceKeyExt; this mixin adds no members of its own.
 */
@Mixin(class_5321.class)
public abstract class ResourceKeyInject implements ResourceKeyExt
{
}
