package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.EntityExt;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every Entity implement EntityExt; this mixin adds no members of its own.
 */
@Mixin(Entity.class)
public abstract class EntityInject implements EntityExt
{
}
