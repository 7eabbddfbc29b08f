package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.ServerPlayerExt;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every ServerPlayer implement ServerPlayerExt; this mixin adds no members of its own.
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerInject implements ServerPlayerExt
{
}
