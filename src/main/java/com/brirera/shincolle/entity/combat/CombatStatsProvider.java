/*
 * Lets an object expose its current CombatStats through a single accessor.
 */
package com.brirera.shincolle.entity.combat;

public interface CombatStatsProvider{
	CombatStats combatStats();
}
