/*
 * Pauses toast notifications during film mode. Cancelling update stops queued toasts from
 * advancing, and cancelling extractRenderState stops them from being drawn, so toasts stay where
 * they were until FilmClient is no longer active.
 */
package com.brirera.shincolle.mixin.client;

import com.brirera.shincolle.client.FilmClient;

import net.minecraft.client.gui.components.toasts.ToastManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ToastManager.class)
public class FilmToastsMixin {

    @Inject(method = "update", at = @At("HEAD"), cancellable = true)
    private void shincolle$waitInFilm(CallbackInfo ci) {
        if (FilmClient.active()) {
            ci.cancel();
        }
    }

    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void shincolle$hiddenInFilm(CallbackInfo ci) {
        if (FilmClient.active()) {
            ci.cancel();
        }
    }
}
