/*
 * Maps a ship's health ratio to one of four damage tiers, each with a particle count plus flame
 * and large-smoke flags.
 */
package com.brirera.shincolle.entity.state;

public enum ShipDamageState {
	NORMAL(0, false, false), MINOR(3, false, false), MODERATE(3, true, false), HEAVY(4, true, true);

	public final int count;
	public final boolean flames;
	public final boolean largeSmoke;

	ShipDamageState(int count, boolean flames, boolean largeSmoke) {
		this.count = count;
		this.flames = flames;
		this.largeSmoke = largeSmoke;
	}

	public static ShipDamageState forHealth(float health, float max) {
		// A non-positive maximum counts as full health; 30 of 100 gives 0.3, which is MODERATE.
		float ratio = max > 0.0F ? health / max : 1.0F;
		return ratio > 0.75F ? NORMAL : ratio > 0.50F ? MINOR : ratio > 0.25F ? MODERATE : HEAVY;
	}
}
