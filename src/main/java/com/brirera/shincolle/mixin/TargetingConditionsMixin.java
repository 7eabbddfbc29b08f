/*
 * Vetoes target selection at the head of TargetingConditions.test. A target that
 * TargetHelper.fallen accepts is never selectable. For combat conditions only, a Raider attacker
 * spares targets that FactionHelper.raiderSpares approves, and any attacker skips a target that
 * TargetHelper.isGarrisonFriend pairs with it. If no branch matches, the vanilla test runs
 * unchanged.
 */
package com.brirera.shincolle.mixin;

import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.TargetHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.raid.Raider;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TargetingConditions.class)
public abstract class TargetingConditionsMixin {

    /**
     * Shadow of the vanilla combat flag. Only combat checks get the raider and garrison
     * exemptions.
     */
    @Shadow
    @Final
    private boolean isCombat;

    @Inject(method = "test", at = @At("HEAD"), cancellable = true)
    private void shincolle$raiderPeace(ServerLevel level, @Nullable LivingEntity attacker,
                                       LivingEntity target, CallbackInfoReturnable<Boolean> cir) {
        // Checked first, whatever isCombat is and even with a null attacker, so it also filters
        // non-combat lookups.
        if (TargetHelper.fallen(target)) {
            cir.setReturnValue(false);
        } else if (isCombat && (Object) attacker instanceof Raider
                && FactionHelper.raiderSpares(attacker, target)) {
            cir.setReturnValue(false);
        } else if (isCombat && attacker != null && TargetHelper.isGarrisonFriend(attacker, target)) {
            cir.setReturnValue(false);
        }
    }
}
