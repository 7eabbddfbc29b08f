package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.ServerPlayerExt;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every class_3222 implement ServerPlayerExt; this mixin adds no members of its own.
 */
@Mixin(class_3222.class)
public abstract class ServerPlayerInject implements ServerPlayerExt
{
}
