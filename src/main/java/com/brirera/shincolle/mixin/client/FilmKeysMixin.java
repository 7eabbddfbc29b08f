/*
 * Blocks Minecraft's keybind handling while FilmClient is active. It first throws away pending key
 * clicks and ends any item use the local player has in progress.
 */
package com.brirera.shincolle.mixin.client;

import com.brirera.shincolle.client.FilmClient;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class FilmKeysMixin {

    @Inject(method = "handleKeybinds", at = @At("HEAD"), cancellable = true)
    private void shincolle$noKeysInFilm(CallbackInfo ci) {
        if (!FilmClient.active()) return;
        Minecraft mc = (Minecraft) (Object) this;
        for (KeyMapping key : mc.options.keyMappings) {
            // Draining each mapping's queued clicks keeps presses made during film mode from
            // firing once keybind handling resumes.
            while (key.consumeClick()) {
            }
        }
        // Releasing the item in use stops a held use action from going on while input is blocked.
        // Both the player and the game mode must exist.
        if (mc.player != null && mc.player.isUsingItem() && mc.gameMode != null) {
            mc.gameMode.releaseUsingItem(mc.player);
        }
        ci.cancel();
    }
}
