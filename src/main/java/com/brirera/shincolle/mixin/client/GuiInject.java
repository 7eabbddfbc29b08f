package com.brirera.shincolle.mixin.client;

import com.brirera.shincolle.compat.inject.GuiExt;

import net.minecraft.client.gui.Gui;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Empty body; mixing it in makes Gui implement GuiExt and gain its defaults.
 */
@Mixin(Gui.class)
public abstract class GuiInject implements GuiExt {
}
