/*
 * Lets an object expose a TargetProfile for combat targeting through a single accessor.
 */
package com.brirera.shincolle.entity.combat;

public interface CombatTarget{
	TargetProfile combatTargetProfile();
}
