package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.ResourceKeyExt;

import net.minecraft.resources.ResourceKey;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every ResourceKey implement ResourceKeyExt; this mixin adds no members of its own.
 */
@Mixin(ResourceKey.class)
public abstract class ResourceKeyInject implements ResourceKeyExt
{
}
