/*
 * Skips drawing the first-person held item while FilmClient reports film mode as active, by
 * cancelling GameRenderer.renderItemInHand at its head. Otherwise rendering goes on as normal.
 */
package com.brirera.shincolle.mixin.client;

import com.brirera.shincolle.client.FilmClient;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public class FilmHandsMixin {

    @Inject(method = "renderItemInHand", at = @At("HEAD"), cancellable = true)
    private void shincolle$noHandsInFilm(CallbackInfo ci) {
        if (FilmClient.active()) {
            ci.cancel();
        }
    }
}
