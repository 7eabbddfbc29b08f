package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.VillagerDataExt;

import net.minecraft.class_3850;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every class_3850 implement VillagerDataExt; this mixin adds no members of its own.
 */
@Mixin(class_3850.class)
public abstract class VillagerDataInject implements VillagerDataExt
{
}
