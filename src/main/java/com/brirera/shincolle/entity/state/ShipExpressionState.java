package com.brirera.shincolle.entity.state;

import java.util.function.IntUnaryOperator;

/**
 * Legacy expression status values and the ordinary expression decisions.
 * Timing is supplied by callers.
 */
public enum ShipExpressionState {
	/**
	 * No constant uses legacy id 1, so byLegacyId maps it and any other unknown id to NORMAL.
	 * Non-zero durations equal the limits in ShipFaceState.render.
	 */
	NORMAL(0, 0), CRY(2, 80), STARE(3, 45), BORED(4, 0), HUNGRY(5, 0), ANGRY(6, 40), SHY(7, 80), HAPPY(8, 60);

	private final int legacyId;
	private final int durationTicks;

	ShipExpressionState(int legacyId, int durationTicks) {
		this.legacyId = legacyId;
		this.durationTicks = durationTicks;
	}

	public int legacyId() { return legacyId; }
	public int durationTicks() { return durationTicks; }

	public static ShipExpressionState byLegacyId(int id) {
		for (ShipExpressionState value : values()) if (value.legacyId == id) return value;
		return NORMAL;
	}

	/**
	 * Calculates the initial status.  Fuel (grudge) is checked before health;
	 * low health is represented by {@link #CRY}.
	 */
	public static ShipExpressionState baseFor(int grudge, float health, float maximumHealth) {
		return baseFor(grudge <= 0, health, maximumHealth);
	}

	/** Variant taking a precomputed no-fuel flag. */
	public static ShipExpressionState baseFor(boolean noFuel, float health, float maximumHealth) {
		if (noFuel) return HUNGRY;
		// A non-positive maximum skips the health check and yields NORMAL.
		if (maximumHealth > 0.0F && health / maximumHealth < 0.35F) return CRY;
		return NORMAL;
	}

	/**
	 * Idle facial transition.  The roll operator receives a random bound:
	 * normal ships use 3 when not hostile and 4 when hostile; non-normal ships
	 * use 4 or 2 for the same hostility value.  A zero result returns
	 * BORED/NORMAL, otherwise the current expression is retained.
	 */
	public static ShipExpressionState idleUpdate(ShipExpressionState current, boolean hostile, boolean noFuel, float healthRatio, IntUnaryOperator roll) {
		if (noFuel) return HUNGRY;
		if (healthRatio < 0.35F) return CRY;
		int bound = current == NORMAL ? hostile ? 4 : 3 : hostile ? 2 : 4;
		// A zero roll moves NORMAL to BORED and any other expression back to NORMAL.
		return roll.applyAsInt(bound) == 0 ? current == NORMAL ? BORED : NORMAL : current;
	}
}
