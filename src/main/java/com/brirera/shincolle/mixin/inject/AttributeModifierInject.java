/*
 * Mixin that makes every AttributeModifier implement AttributeModifierExt, so its default amount
 * getter can be called on them.
 */
package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.AttributeModifierExt;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(AttributeModifier.class)
public abstract class AttributeModifierInject implements AttributeModifierExt {
}
