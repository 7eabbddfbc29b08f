/*
 * Lists hit results with the damage multiplier each applies: 1, 1.5, 2 and 3.
 */
package com.brirera.shincolle.entity.combat;

/** 戰鬥結果及其傷害倍率。 */
public enum CombatOutcome {
    NORMAL(1),
    CRITICAL(1.5),
    DOUBLE_HIT(2),
    TRIPLE_HIT(3);

    private final double multiplier;

    CombatOutcome(double multiplier) {
        this.multiplier = multiplier;
    }

    public double multiplier() { return multiplier; }
}
