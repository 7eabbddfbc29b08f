package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.ListTagExt;

import net.minecraft.nbt.ListTag;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every ListTag implement ListTagExt; this mixin adds no members of its own.
 */
@Mixin(ListTag.class)
public abstract class ListTagInject implements ListTagExt
{
}
