package com.brirera.shincolle.entity.combat;

/**
 * The layer an entity occupies for {@link ShipTargetPolicy}: airborne, submerged or surface.
 * Handed over by {@link CombatTarget#combatTargetProfile()}.
 */
public record TargetProfile(boolean airborne, boolean submerged) {

	/** Ordinary ground and surface entities. */
	public static final TargetProfile SURFACE = new TargetProfile(false, false);

	/** Whether an attack of the given type can hit this layer. */
	public boolean canBeAttackedBy(AttackType type) {
		// Airborne is checked first, so a profile with both flags behaves as airborne.
		if (airborne) return type == AttackType.ANTI_AIR || type == AttackType.AIRCRAFT;
		if (submerged) return type == AttackType.ANTI_SUB;
		// Surface layer: everything but anti-air and anti-sub fire.
		return type != AttackType.ANTI_AIR && type != AttackType.ANTI_SUB;
	}
}
