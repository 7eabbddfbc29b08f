package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.SoundEventExt;

import net.minecraft.sounds.SoundEvent;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every SoundEvent implement SoundEventExt; this mixin adds no members of its own.
 */
@Mixin(SoundEvent.class)
public abstract class SoundEventInject implements SoundEventExt
{
}
