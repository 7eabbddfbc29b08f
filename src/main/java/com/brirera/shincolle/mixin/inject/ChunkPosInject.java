package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.ChunkPosExt;

import net.minecraft.class_1923;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every class_1923 implement ChunkPosExt; this mixin adds no members of its own.
 */
@Mixin(class_1923.class)
public abstract class ChunkPosInject implements ChunkPosExt
{
}
