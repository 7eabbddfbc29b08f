package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.LongTagExt;

import net.minecraft.class_2503;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every class_2503 implement LongTagExt; this mixin adds no members of its own.
 */
@Mixin(class_2503.class)
public abstract class LongTagInject implements LongTagExt
{
}
