/*
 * Freezes movement input during film mode. After KeyboardInput.tick has worked out this tick's key
 * presses and movement vector, both are overwritten with empty values while FilmClient is active.
 */
package com.brirera.shincolle.mixin.client;

import com.brirera.shincolle.client.FilmClient;

import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardInput.class)
public abstract class FilmInputMixin extends ClientInput {

    /**
     * Injected at TAIL so the reset comes after what the tick just read from the keyboard. At
     * HEAD, the tick would overwrite it again.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void shincolle$standStill(CallbackInfo ci) {
        if (FilmClient.active()) {
            keyPresses = Input.EMPTY;
            moveVector = Vec2.ZERO;
        }
    }
}
