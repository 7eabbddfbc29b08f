package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.EntityDimensionsExt;

import net.minecraft.class_4048;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Adds no members; it only attaches the interface so its default methods run on the target.
 */
@Mixin(class_4048.class)
public abstract class EntityDimensionsInject implements EntityDimensionsExt {
}
