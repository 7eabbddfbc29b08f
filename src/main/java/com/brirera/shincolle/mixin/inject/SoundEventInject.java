package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.SoundEventExt;

import net.minecraft.class_3414;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every class_3414 implement SoundEventExt; this mixin adds no members of its own.
 */
@Mixin(class_3414.class)
public abstract class SoundEventInject implements SoundEventExt
{
}
