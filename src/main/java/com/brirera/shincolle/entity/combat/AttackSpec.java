/*
 * Holds the fixed numbers for one attack. Its constructor rejects a set whose damage multiplier is
 * not positive and finite, whose minimum range is not finite, at least 0 and strictly below a
 * finite maximum, whose cooldown is not positive, or whose costs are negative.
 */
package com.brirera.shincolle.entity.combat;

public record AttackSpec(AttackType type, double damageMultiplier, double minimumRange,
                         double maximumRange, int cooldownTicks, int grudgeCost, int ammoCost) {
    public AttackSpec {
        if (damageMultiplier <= 0 || !Double.isFinite(damageMultiplier) || minimumRange < 0
                || maximumRange <= minimumRange || !Double.isFinite(minimumRange)
                || !Double.isFinite(maximumRange) || cooldownTicks <= 0 || grudgeCost < 0 || ammoCost < 0) {
            throw new IllegalArgumentException("invalid attack specification");
        }
    }
}
