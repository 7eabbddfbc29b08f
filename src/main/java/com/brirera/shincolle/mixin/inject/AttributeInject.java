package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.AttributeExt;

import net.minecraft.world.entity.ai.attributes.Attribute;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Makes every Attribute implement AttributeExt; this mixin adds no members of its own.
 */
@Mixin(Attribute.class)
public abstract class AttributeInject implements AttributeExt
{
}
