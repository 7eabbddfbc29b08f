package com.brirera.shincolle.mixin.client;

import com.brirera.shincolle.compat.inject.GuiExt;

import net.minecraft.class_329;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Empty body; mixing it in makes class_329 implement GuiExt and gain its defaults.
 */
@Mixin(class_329.class)
public abstract class GuiInject implements GuiExt {
}
