/*
 * Supplies a CombatRates set through a single method.
 */
package com.brirera.shincolle.entity.combat;

/** 提供戰鬥機率。 */
public interface CombatRatesProvider {
    CombatRates combatRates();
}
