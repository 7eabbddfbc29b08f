package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.LevelExt;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every Level implement LevelExt; this mixin adds no members of its own.
 */
@Mixin(Level.class)
public abstract class LevelInject implements LevelExt
{
}
