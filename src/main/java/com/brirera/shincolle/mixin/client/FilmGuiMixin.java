/*
 * Two hooks on Gui.render use FilmClient.showing to decide, frame by frame, whether the film draw
 * replaces the vanilla HUD or goes over it.
 */
package com.brirera.shincolle.mixin.client;

import com.brirera.shincolle.client.FilmClient;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.DeltaTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public abstract class FilmGuiMixin {

	// 放映中由 FilmClient 绘制，并跳过原版 HUD
	@Inject(method = "render", at = @At("HEAD"), cancellable = true)
	private void shincolle$film(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
		if (!FilmClient.showing()) return;
		FilmClient.render(graphics, deltaTracker);
		ci.cancel();
	}

	// 原版 HUD 绘制完后再叠加 FilmClient 的绘制
	@Inject(method = "render", at = @At("RETURN"))
	private void shincolle$eyes(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
		// When the HEAD hook cancels, this RETURN hook does not fire. So FilmClient.render runs
		// once per frame in both cases.
		FilmClient.render(graphics, deltaTracker);
	}
}
