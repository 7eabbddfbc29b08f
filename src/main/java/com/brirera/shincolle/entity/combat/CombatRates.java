/*
 * Holds critical, double-hit and triple-hit chances, adds sets together, and turns a roll in [0,1)
 * into a hit result and a damage value.
 */
package com.brirera.shincolle.entity.combat;

/** 暴擊、連擊與三連擊機率。 */
public record CombatRates(double critical, double doubleHit, double tripleHit) {
    public static final CombatRates ZERO = new CombatRates(0, 0, 0);
    public static final CombatRates LEGACY_BASE = new CombatRates(0.15D, 0.10D, 0.10D);

    public CombatRates {
        // Only finiteness is checked; negative chances or totals above 1 are accepted and handled
        // by legacyOutcome.
        if (!Double.isFinite(critical) || !Double.isFinite(doubleHit) || !Double.isFinite(tripleHit)) {
            throw new IllegalArgumentException("combat rates must be finite");
        }
    }

    public CombatRates plus(CombatRates other) {
        return new CombatRates(critical + other.critical, doubleHit + other.doubleHit, tripleHit + other.tripleHit);
    }

    /**
     * 依擲骰值判定結果：暴擊優先；
     * canMultiHit 為 true 時才可能出現連擊或三連擊。
     */
    public CombatOutcome legacyOutcome(boolean canMultiHit, double roll) {
        if (!Double.isFinite(roll) || roll < 0.0D || roll >= 1.0D) {
            throw new IllegalArgumentException("roll must be in [0,1)");
        }
        double cri = Math.max(0.0D, critical);
        // Chances stack into cumulative bands, and clamping keeps a negative chance from shrinking
        // earlier bands. With LEGACY_BASE, rolls below 0.15 are critical, below 0.25 double, below
        // 0.35 triple, and anything else normal. Without multi-hit, 0.2 is normal.
        double dhit = Math.max(cri, cri + doubleHit);
        double thit = Math.max(dhit, dhit + tripleHit);
        if (roll < cri) return CombatOutcome.CRITICAL;
        if (canMultiHit && roll < dhit) return CombatOutcome.DOUBLE_HIT;
        if (canMultiHit && roll < thit) return CombatOutcome.TRIPLE_HIT;
        return CombatOutcome.NORMAL;
    }

    /** 原始傷害乘以判定結果的倍率。 */
    public double legacyDamage(boolean canMultiHit, double rawDamage, double roll) {
        if (!Double.isFinite(rawDamage) || rawDamage < 0.0D) {
            throw new IllegalArgumentException("rawDamage must be finite and non-negative");
        }
        return rawDamage * legacyOutcome(canMultiHit, roll).multiplier();
    }
}
