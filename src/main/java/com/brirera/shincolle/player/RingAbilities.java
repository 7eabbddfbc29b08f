/*
 * Threshold math for ring abilities: a negative requirement disables an ability, and negative
 * marriage counts are clamped to add nothing.
 */
package com.brirera.shincolle.player;

public final class RingAbilities {
	private RingAbilities() {
	}

	public static boolean unlocked(final int marriages, final int required) {
		return required >= 0 && marriages >= required;
	}

	public static float miningMultiplier(final int marriages, final int faithful) {
		return faithful > 0
				? 5.0F * (1.0F + Math.min(Math.max(0, marriages), faithful) * 0.2F)
				: 1.0F;
	}

	/**
	 * Example: stealth 4 with 1 marriage gives visible 0.75 and a multiplier of about 1.33.
	 * Stealth 0 or a reached threshold returns 10000.
	 */
	public static float visibilityMultiplier(final int marriages, final int stealth) {
		if (stealth < 0) {
			return 1.0F;
		}
		if (stealth == 0 || marriages >= stealth) {
			return 10000.0F;
		}
		final float visible = (float) (stealth - Math.max(0, marriages)) / stealth;
		return 1.0F / Math.max(0.0001F, visible);
	}
}
