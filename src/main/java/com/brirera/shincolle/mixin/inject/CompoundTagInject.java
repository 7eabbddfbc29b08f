package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.CompoundTagExt;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every CompoundTag implement CompoundTagExt; this mixin adds no members of its own.
 */
@Mixin(CompoundTag.class)
public abstract class CompoundTagInject implements CompoundTagExt
{
}
