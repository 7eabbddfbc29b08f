package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.LevelExt;

import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every class_1937 implement LevelExt; this mixin adds no members of its own.
 */
@Mixin(class_1937.class)
public abstract class LevelInject implements LevelExt
{
}
