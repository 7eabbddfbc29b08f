/*
 * Computes the legacy hit and damage formulas as pure static arithmetic. missChance turns weapon
 * range, ship level, miss reduction, nausea and distance into a probability. misses compares that
 * probability with a caller-supplied roll. damage scales raw damage by the defender's capped
 * reduction.
 */
package com.brirera.shincolle.entity.combat;

public final class CombatResolver {
	public static final double MAX_RAW_MISS_CHANCE = 0.5;
	public static final double MAX_REDUCTION = 0.8;
	private CombatResolver(){}

	public static double missChance(double hitRange, int level, double missReduction,
			boolean nauseated, double distance){
		if(!(Double.isFinite(hitRange) && hitRange > 0
				&& level >= 0 && Double.isFinite(missReduction)
				&& Double.isFinite(distance) && distance >= 0)) throw new IllegalArgumentException("invalid legacy hit inputs");
		// Each level lowers the base chance by 0.001, so level 250 brings the base to zero before
		// the distance term is added.
		double miss = 0.25D - 0.001D * level;
		// Long-range weapons lose accuracy faster with distance than mid-range ones.
		if (hitRange > 6D) miss += 0.25D * distance / hitRange;
		else if (hitRange > 3D) miss += 0.15D * distance / hitRange;
		// Example: hitRange 8, level 50, distance 4 and reduction 0.1 give 0.2 + 0.125 - 0.1 =
		// 0.225. A negative reduction raises the chance, but the result is still capped at 0.5.
		miss = Math.max(0D, Math.min(MAX_RAW_MISS_CHANCE, miss - missReduction));
		// Nausea is added after the clamp, so a nauseated shooter can reach 0.9.
		return miss + (nauseated ? 0.4D : 0D);
	}

	public static boolean misses(double hitRange, int level, double missReduction,
			boolean nauseated, double distance, double roll){
		if(!(Double.isFinite(roll) && roll >= 0 && roll < 1)) throw new IllegalArgumentException("invalid roll");
		return roll < missChance(hitRange, level, missReduction, nauseated, distance);
	}

	public static double damage(AttackType type, double rawDamage, CombatStats defender){
		if(!(Double.isFinite(rawDamage) && rawDamage >= 0)) throw new IllegalArgumentException("invalid damage");
		// Anti-air only counts when the attack type reports itself as aerial. Defense 0.5 plus
		// anti-air 0.5 gives 1.0, which is capped at 0.8, so only 20% of raw damage gets through.
		double reduction = defender.defense() + (type.isAerial() ? defender.antiAir() : 0D);
		return rawDamage * (1D - Math.min(MAX_REDUCTION, reduction));
	}
}
