/*
 * Mixin that attaches EntityDimensionsExt to EntityDimensions, making its prefixed width and
 * height getters available on each instance.
 */
package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.EntityDimensionsExt;

import net.minecraft.world.entity.EntityDimensions;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(EntityDimensions.class)
public abstract class EntityDimensionsInject implements EntityDimensionsExt {
}
