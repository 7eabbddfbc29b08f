package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.MobExt;

import net.minecraft.class_1308;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every class_1308 implement MobExt; this mixin adds no members of its own.
 */
@Mixin(class_1308.class)
public abstract class MobInject implements MobExt
{
}
