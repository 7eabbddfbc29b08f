/*
 * Holds a base value and a growth value for each of six stats: health, attack, defense, attack
 * speed, movement and accuracy.
 */
package com.brirera.shincolle.entity.definition;

public record LegacyShipStats(
		double baseHealth,
		double baseAttack,
		double baseDefense,
		double baseAttackSpeed,
		double baseMovement,
		double baseAccuracy,
		double healthGrowth,
		double attackGrowth,
		double defenseGrowth,
		double attackSpeedGrowth,
		double movementGrowth,
		double accuracyGrowth) {
}
