/*
 * Callback an entity can implement to be told when an attack of a given type damaged a target.
 */
package com.brirera.shincolle.entity.projectile;

import com.brirera.shincolle.entity.combat.AttackType;

import net.minecraft.world.entity.Entity;

public interface CombatImpactListener {
    void onCombatImpact(com.brirera.shincolle.entity.combat.AttackType attackType, Entity target);
}
