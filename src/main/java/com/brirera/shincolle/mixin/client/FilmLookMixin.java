/*
 * Holds the camera still during film mode by cancelling MouseHandler.turnPlayer, so mouse movement
 * does not rotate the player while FilmClient is active.
 */
package com.brirera.shincolle.mixin.client;

import com.brirera.shincolle.client.FilmClient;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public class FilmLookMixin {

    @Inject(method = "turnPlayer", at = @At("HEAD"), cancellable = true)
    private void shincolle$eyesHeld(double moved, CallbackInfo ci) {
        if (FilmClient.active()) {
            ci.cancel();
        }
    }
}
