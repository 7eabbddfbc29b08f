/*
 * Scales damage against players to a quarter and caps it at 59, leaving other targets unchanged.
 * NaN, infinite, zero or negative damage becomes 0 for every target.
 */
package com.brirera.shincolle.entity.combat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** 傷害限制規則：對玩家降低傷害並設上限。 */
public final class CombatDamageRules {
    private static final double PLAYER_MULTIPLIER = 0.25;
    private static final double PLAYER_CAP = 59;

    private CombatDamageRules() {}

    public static float limitForTarget(Entity target, double damage) {
        return (float) limitForPlayer(target instanceof Player, damage);
    }

    static double limitForPlayer(boolean playerTarget, double damage) {
        if (!Double.isFinite(damage) || damage <= 0) return 0;
        // Example: 100 against a player gives 25, while 400 gives 100 and is capped to 59.
        return playerTarget ? Math.min(PLAYER_CAP, damage * PLAYER_MULTIPLIER) : damage;
    }
}
