package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.MobExt;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every Mob implement MobExt; this mixin adds no members of its own.
 */
@Mixin(Mob.class)
public abstract class MobInject implements MobExt
{
}
