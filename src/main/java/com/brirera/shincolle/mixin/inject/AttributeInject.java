package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.AttributeExt;

import net.minecraft.class_1320;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every class_1320 implement AttributeExt; this mixin adds no members of its own.
 */
@Mixin(class_1320.class)
public abstract class AttributeInject implements AttributeExt
{
}
