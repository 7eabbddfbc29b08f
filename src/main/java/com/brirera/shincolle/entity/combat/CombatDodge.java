/*
 * Picks the dodge check by the target's type. Playable ships and rigging parts are passed the
 * attacker, the summon type's check takes no attacker, and any other entity never dodges.
 */
package com.brirera.shincolle.entity.combat;

import com.brirera.shincolle.entity.HimeRiggingPart;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.projectile.RensouhouEntity;

import net.minecraft.world.entity.Entity;

/** 依目標種類判定是否閃避投射物。 */
public final class CombatDodge {
    private CombatDodge() {}

    public static boolean dodgesProjectile(Entity target, Entity attacker) {
        if (target instanceof PlayableShipEntity ship) {
            return ship.dodgeNavalProjectile(attacker);
        }
        if (target instanceof HimeRiggingPart part) {
            return part.dodgeNavalProjectile(attacker);
        }
        return target instanceof RensouhouEntity summon && summon.dodgeNavalProjectile();
    }
}
