/*
 * Describes one ship type's health, movement, melee and light-attack figures, its equipment slot
 * count and its legacy stats. The compact constructor checks every field as the record is built,
 * so any ShipDefinition that exists already meets these bounds. A failed check throws
 * IllegalArgumentException, or NullPointerException for a null class or stats. legacyClassId is
 * not checked.
 */
package com.brirera.shincolle.entity.definition;

import java.util.Objects;

public record ShipDefinition(
		String id,
		int legacyClassId,
		ShipClass shipClass,
		double maxHealth,
		double movementSpeed,
		double followRange,
		double meleeDamage,
		double lightAttackDamage,
		double minimumLightAttackRange,
		double maximumLightAttackRange,
		int lightAttackCooldownTicks,
		int lightAttackGrudgeCost,
		int lightAttackAmmoCost,
		int equipmentSlots,
		LegacyShipStats legacyStats) {
	public ShipDefinition {
		if (id == null || id.isBlank()) {
			throw new IllegalArgumentException("id must not be blank");
		}
		Objects.requireNonNull(shipClass, "shipClass");
		Objects.requireNonNull(legacyStats, "legacyStats");
		requirePositive(maxHealth, "maxHealth");
		requirePositive(movementSpeed, "movementSpeed");
		requirePositive(followRange, "followRange");
		requirePositive(meleeDamage, "meleeDamage");
		requirePositive(lightAttackDamage, "lightAttackDamage");
		requirePositive(minimumLightAttackRange, "minimumLightAttackRange");
		requirePositive(maximumLightAttackRange, "maximumLightAttackRange");
		// The test is strict, so equal bounds such as 4.0 and 4.0 fail and the range always has
		// positive width.
		if (maximumLightAttackRange <= minimumLightAttackRange) {
			throw new IllegalArgumentException("maximumLightAttackRange must exceed minimumLightAttackRange");
		}
		// Zero costs are allowed, meaning the attack spends no grudge or ammo, but a zero cooldown
		// is rejected.
		if (lightAttackCooldownTicks <= 0 || lightAttackGrudgeCost < 0 || lightAttackAmmoCost < 0) {
			throw new IllegalArgumentException("light attack cooldown must be positive and costs non-negative");
		}
		if (equipmentSlots < 0) {
			throw new IllegalArgumentException("equipmentSlots must not be negative");
		}
	}

	private static void requirePositive(double value, String name) {
		// isFinite rejects NaN and both infinities. A plain value <= 0 test alone would let NaN
		// and positive infinity pass.
		if (!Double.isFinite(value) || value <= 0.0D) {
			throw new IllegalArgumentException(name + " must be finite and positive");
		}
	}
}
