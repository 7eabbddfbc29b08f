/*
 * Computes a ship's max health and attack damage at a level from its definition's legacy stats,
 * with each growing linearly in the level, which is clamped to 1..MARRIED_LEVEL_CAP.
 */
package com.brirera.shincolle.entity.progression;

import com.brirera.shincolle.entity.definition.LegacyShipStats;
import com.brirera.shincolle.entity.definition.ShipDefinition;

public record ShipLevelAttributes(double maxHealth, double attackDamage) {
    private static final double ATTACK_GROWTH_SCALE = 0.133;

    public static ShipLevelAttributes atLevel(ShipDefinition definition, int level) {
        LegacyShipStats legacy = definition.legacyStats();
        int safeLevel = Math.max(1, Math.min(ShipProgression.MARRIED_LEVEL_CAP, level));
        double health = legacy.baseHealth() + (double) safeLevel * legacy.healthGrowth();
        // Attack growth is damped by 0.133 per level, so at level 10 attack is baseAttack plus
        // 1.33 times attackGrowth.
        double attack = legacy.baseAttack() + (double) safeLevel * ATTACK_GROWTH_SCALE * legacy.attackGrowth();
        return new ShipLevelAttributes(health, attack);
    }
}
