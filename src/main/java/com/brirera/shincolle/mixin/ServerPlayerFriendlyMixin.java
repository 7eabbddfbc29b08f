/*
 * Cancels damage to a server-side player at the very start of hurtServer, before any vanilla hurt
 * logic runs.
 */
package com.brirera.shincolle.mixin;

import com.brirera.shincolle.utility.FactionHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerFriendlyMixin {

    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void shincolle$friendly(ServerLevel level, DamageSource source, float amount,
                                    CallbackInfoReturnable<Boolean> cir) {
        // friendlyHit gets the player and the damage source. Setting the return value to false
        // ends the call, so the hit is reported as not applied.
        if (FactionHelper.friendlyHit((ServerPlayer) (Object) this, source)) {
            cir.setReturnValue(false);
        }
    }
}
