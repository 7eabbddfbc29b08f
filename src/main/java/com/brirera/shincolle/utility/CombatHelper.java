package com.brirera.shincolle.utility;

import com.brirera.shincolle.entity.PlayableShipEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Combat state of any living entity; a ship keeps its own.
 */
public final class CombatHelper {
    private CombatHelper() {}

    /** A ship's own combat window; otherwise a live target or a recent attacker. */
    public static boolean inCombat(LivingEntity e) {
        if (e instanceof PlayableShipEntity s) return s.inCombat();
        return e.getLastHurtByMob() != null || (e instanceof Mob m && m.getTarget() != null && m.getTarget().isAlive());
    }
}
