package com.brirera.shincolle.mixin.inject;

import com.brirera.shincolle.compat.inject.AttributeModifierExt;

import net.minecraft.class_1322;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Adds no members; it only attaches the interface so its default methods run on the target.
 */
@Mixin(class_1322.class)
public abstract class AttributeModifierInject implements AttributeModifierExt {
}
