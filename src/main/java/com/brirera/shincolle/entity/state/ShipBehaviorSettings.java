/*
 * Holds a ship's behaviour settings as an immutable record: five attack-channel bits, a follow
 * distance range, a flee health percentage, a waypoint stay index and two flags. The compact
 * constructor normalizes every field, so every constructed value is already in range. Setting
 * names each field with its legal range, value reads one field, and with returns an adjusted copy.
 * packed and unpack store the whole record in the low 29 bits of one int, and waypointStayTicks
 * turns the stay index into ticks.
 */
package com.brirera.shincolle.entity.state;

/** Behaviour knobs for a ship, packable into a single int. */
public record ShipBehaviorSettings(int attacks, int followMin, int followMax, int fleeHealthPercent, int waypointStay, boolean passive, boolean sightOnly) {
	public static final ShipBehaviorSettings DEFAULT = new ShipBehaviorSettings(30, 3, 12, 35, 0, false, true);
	public static final ShipBehaviorSettings HOSTILE_DEFAULT = new ShipBehaviorSettings(30, 3, 12, 35, 0, false, false);

	public ShipBehaviorSettings {
		// Keeps one bit per attack Setting in ordinal order, from MELEE at bit 0 to HEAVY_AIRCRAFT
		// at bit 4.
		attacks &= 0x1F;
		followMin = clamp(followMin, 1, 31);
		// followMax is clamped after followMin, so its floor is the already-clamped minimum plus
		// one; for example (min 40, max 5) becomes min 31, max 32.
		followMax = clamp(followMax, followMin + 1, 32);
		fleeHealthPercent = clamp(fleeHealthPercent, 0, 100);
		waypointStay = clamp(waypointStay, 0, 16);
	}

	private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }
	public boolean attackEnabled(int channel) { return channel >= 0 && channel < 5 && (attacks & (1 << channel)) != 0; }

	public int value(Setting setting) {
		return switch (setting) {
			// Relies on the five attack constants coming first in Setting, so each ordinal equals
			// its bit index.
			case MELEE, LIGHT_GUN, HEAVY_GUN, LIGHT_AIRCRAFT, HEAVY_AIRCRAFT -> attackEnabled(setting.ordinal()) ? 1 : 0;
			case FOLLOW_MIN -> followMin;
			case FOLLOW_MAX -> followMax;
			case FLEE_HP -> fleeHealthPercent;
			case WAYPOINT_STAY -> waypointStay;
			case PASSIVE -> passive ? 1 : 0;
			case SIGHT_ONLY -> sightOnly ? 1 : 0;
		};
	}

	/** Returns a normalized copy without mutating this immutable value. */
	public ShipBehaviorSettings with(Setting setting, int value) {
		// accepts uses the Setting's own range; for example FOLLOW_MAX 1 is rejected because its
		// minimum is 2.
		if (setting == null || !setting.accepts(value)) throw new IllegalArgumentException("Invalid ship behavior setting");
		int mask = attacks; int min = followMin; int max = followMax; int hp = fleeHealthPercent; int stay = waypointStay; boolean idle = passive; boolean sight = sightOnly;
		switch (setting) {
			case MELEE, LIGHT_GUN, HEAVY_GUN, LIGHT_AIRCRAFT, HEAVY_AIRCRAFT -> { int bit = 1 << setting.ordinal(); mask = value == 0 ? mask & ~bit : mask | bit; }
			// Keeps max at least min + 1; for example min 20 with max 12 raises max to 21, and
			// FOLLOW_MAX 3 with min 5 lowers min to 2.
			case FOLLOW_MIN -> { min = value; max = Math.max(max, value + 1); }
			case FOLLOW_MAX -> { max = value; min = Math.min(min, value - 1); }
			case FLEE_HP -> hp = value;
			case WAYPOINT_STAY -> stay = value;
			case PASSIVE -> idle = value != 0;
			case SIGHT_ONLY -> sight = value != 0;
		}
		return new ShipBehaviorSettings(mask, min, max, hp, stay, idle, sight);
	}

	/**
	 * Stores followMin - 1 and followMax - 2 so that each fits in 5 bits. The flee percentage
	 * takes 7 bits (0..100), the stay index 5 bits (0..16), and the flags take bits 27 and 28.
	 */
	public int packed() { return attacks | ((followMin - 1) << 5) | ((followMax - 2) << 10) | (fleeHealthPercent << 15) | (waypointStay << 22) | (passive ? 1 << 27 : 0) | (sightOnly ? 1 << 28 : 0); }
	/**
	 * Goes through the constructor, so stray field values are normalized; for example a flee field
	 * of 127 becomes 100.
	 */
	public static ShipBehaviorSettings unpack(int packed) { return new ShipBehaviorSettings(packed & 0x1F, ((packed >> 5) & 0x1F) + 1, ((packed >> 10) & 0x1F) + 2, (packed >> 15) & 0x7F, (packed >> 22) & 0x1F, (packed & (1 << 27)) != 0, (packed & (1 << 28)) != 0); }

	/** Converts the compact UI index to five seconds per step, then one minute, then ten minutes per step. */
	public int waypointStayTicks() {
		// Examples: index 3 gives 300 ticks, 7 gives 2400, and 16 gives 72000.
		if (waypointStay <= 5) return waypointStay * 100;
		if (waypointStay <= 10) return (waypointStay - 5) * 1200;
		return (waypointStay - 10) * 12000;
	}

	/**
	 * byId maps an ordinal to a constant and returns null when it is out of range; with rejects
	 * that null.
	 */
	public enum Setting { MELEE(0, 1), LIGHT_GUN(0, 1), HEAVY_GUN(0, 1), LIGHT_AIRCRAFT(0, 1), HEAVY_AIRCRAFT(0, 1), FOLLOW_MIN(1, 31), FOLLOW_MAX(2, 32), FLEE_HP(0, 100), WAYPOINT_STAY(0, 16), PASSIVE(0, 1), SIGHT_ONLY(0, 1); public final int min, max; Setting(int min, int max) { this.min = min; this.max = max; } public boolean accepts(int value) { return value >= min && value <= max; } public static Setting byId(int id) { return id >= 0 && id < values().length ? values()[id] : null; } }
}
