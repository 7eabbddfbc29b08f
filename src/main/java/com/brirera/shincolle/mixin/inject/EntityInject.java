package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.EntityExt;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every class_1297 implement EntityExt; this mixin adds no members of its own.
 */
@Mixin(class_1297.class)
public abstract class EntityInject implements EntityExt
{
}
