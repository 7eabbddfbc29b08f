package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.ChunkPosExt;

import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every ChunkPos implement ChunkPosExt; this mixin adds no members of its own.
 */
@Mixin(ChunkPos.class)
public abstract class ChunkPosInject implements ChunkPosExt
{
}
