/*
 * Holds four immutable stat values. The compact constructor rejects any NaN, infinite or negative
 * field, so every instance has finite, non-negative stats.
 */
package com.brirera.shincolle.entity.combat;

public record CombatStats(double accuracy, double evasion, double defense, double antiAir){
	public static final CombatStats NEUTRAL = new CombatStats(0D, 0D, 0D, 0D);

	public CombatStats{
		validate(accuracy, "accuracy");
		validate(evasion, "evasion");
		validate(defense, "defense");
		validate(antiAir, "antiAir");
	}

	private static void validate(double value, String name){
		if(!Double.isFinite(value) || value < 0) throw new IllegalArgumentException(name);
	}
}
