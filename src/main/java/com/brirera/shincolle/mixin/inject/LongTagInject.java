package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.LongTagExt;

import net.minecraft.nbt.LongTag;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every LongTag implement LongTagExt; this mixin adds no members of its own.
 */
@Mixin(LongTag.class)
public abstract class LongTagInject implements LongTagExt
{
}
