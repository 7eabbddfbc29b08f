/*
 * Pure rules for boss fleets: a cooldown that counts down only in sea or beach biomes with a ring,
 * a fleet that appears only on a roll of zero, roll-to-scale mappings and a cap on nearby bosses.
 */
package com.brirera.shincolle.spawn;

public final class BossFleetPolicy {

	public static final int FLEET_ROLL_BOUND = 4;
	public static final int NEARBY_BOSS_LIMIT = 2;
	public static final int LOCATION_ATTEMPTS = 20;
	public static final int MIN_DISTANCE = 32;
	public static final int DISTANCE_SPREAD = 32;
	public static final double NEARBY_RADIUS = 48.0;

	private BossFleetPolicy() { }

	public static int advanceCooldown(int cooldown, boolean seaOrBeachBiome, boolean hasRing) {
		// Both conditions must hold for a decrement; otherwise the cooldown comes back unchanged.
		return seaOrBeachBiome && hasRing ? cooldown - 1 : cooldown;
	}

	public static boolean isDue(int cooldown) {
		return cooldown <= 0;
	}

	public static boolean fleetAppears(int roll) {
		return roll == 0;
	}

	public static int bossScale(int roll) {
		// With a roll from nextInt(100), rolls 66..99 give scale 3, so about 34% of bosses are
		// larger.
		return roll > 65 ? 3 : 2;
	}

	public static int escortScale(int roll) {
		return roll > 0 ? 1 : 0;
	}

	public static int patrolScale(int roll) {
		return roll > 7 ? 1 : 0;
	}

	public static boolean isCrowded(int bossesNearby) {
		return bossesNearby >= NEARBY_BOSS_LIMIT;
	}
}
