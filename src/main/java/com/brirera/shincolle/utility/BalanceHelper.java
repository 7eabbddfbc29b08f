package com.brirera.shincolle.utility;

import com.brirera.shincolle.handler.ConfigHandler;

/**
 * Numeric post-processing of the FINAL damage/HP values
 */
public final class BalanceHelper {

	private BalanceHelper() {};

	/// low-level primitives (gated by master switch and fail-open on bad input)

	/** value -> factor * sqrt(value); identity when the master switch is off or value is not positive */
	private static float compress(float value, float factor) {

		if (!ConfigHandler.balanceEnabled || value <= 0F) return value;
		// Large values shrink the most; factor 2 on 100 gives 2*10 = 20.
		return factor * (float) Math.sqrt((double) value);

	}

	/// friendly (ship) side: sqrt, floored at 1.0 so a ship always has at least 1 HP

	/** ship maxHP */
	public static float shipHealth(float maxHP) {
		// The 1.0 floor applies even when the master switch is off, so a raw maxHP of 0 still
		// returns 1.
		return Math.max(1F, compress(maxHP, ConfigHandler.balanceShipHP));
	}

	/** ship attack power */
	public static float shipDamage(float attackDmg) {
		return compress(attackDmg, ConfigHandler.balanceShipDamage);
	}

	/// hostile side: tiered sqrt, factor picked by difficulty scale (clamped to the table bounds)

	/** enemy maxHP; floored at 1.0 */
	public static float hostileHealth(float maxHP, int diffScale) {
		double[] t = ConfigHandler.balanceHostileHP;
		// Out-of-range difficulty uses the nearest table entry: a negative scale picks index 0,
		// and a scale past the end picks the last entry.
		float k = (float) t[Math.max(0, Math.min(diffScale, t.length - 1))];
		return Math.max(1F, compress(maxHP, k));
	}

	/** enemy attack power */
	public static float hostileDamage(float attackDmg) {
		return compress(attackDmg, ConfigHandler.balanceHostileDamage);
	}

	/// equipment (linear scaling)

	/** total gear HP bonus; identity when the master switch is off */
	public static float gearHealth(float rawSum) {
		// Gear scales linearly, and a balanceShipHP of 50 leaves the sum unchanged.
		return ConfigHandler.balanceEnabled ? rawSum * ConfigHandler.balanceShipHP / 50F : rawSum;
	}

	/** total gear damage bonus; identity when the master switch is off */
	public static float gearDamage(float rawSum) {
		return ConfigHandler.balanceEnabled ? rawSum * ConfigHandler.balanceShipDamage / 15F : rawSum;
	}

	/** apply sqrt to the current buffed stats in place ([0]=maxHP, [1..4]=attrs) */
	public static void applyShip(float[] buffed) {

		buffed[0] = shipHealth(buffed[0]);
		// The array needs at least 5 entries.
		for (int i = 1; i <= 4; i++) buffed[i] = shipDamage(buffed[i]);

	}

}
