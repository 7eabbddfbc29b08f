/*
 * Declares the consumption, combat, growth and operations sections of one NeoForge config spec and
 * exposes static getters over them. Per-type and per-action lists are read by position. shipType
 * turns a ShipClass into a slot of the eleven-entry type order, and the Action and Experience
 * enums index their lists by ordinal. List order, enum order and validator lengths (11, 5, 7) must
 * therefore agree. Each getter reads the live value once SPEC is loaded, and otherwise a fallback
 * equal to the declared default.
 */
package com.brirera.shincolle.config;

import com.brirera.shincolle.entity.definition.ShipClass;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Ship combat, consumption, growth and interaction knobs. Per-type arrays follow the order
 * DD, CL, CA, CAV, CLT, CVL, CV, BB, BBV, SS, AP.
 */
public final class ShipRuntimeConfig {
	/**
	 * Constant order matters: grudge uses ordinal() as the index into actionGrudge, so
	 * LIGHT_ATTACK reads entry 0 and MOVEMENT reads entry 4; reordering or adding constants shifts
	 * or breaks the lookup.
	 */
	public enum Action { LIGHT_ATTACK, HEAVY_ATTACK, LIGHT_AIRCRAFT, HEAVY_AIRCRAFT, MOVEMENT }
	/**
	 * Indexes experienceByAction by ordinal in the same way: seven constants for the seven
	 * validated entries, with MOVEMENT and COLLECTION at 5 and 6.
	 */
	public enum Experience { MELEE, LIGHT_ATTACK, HEAVY_ATTACK, LIGHT_AIRCRAFT, HEAVY_AIRCRAFT, MOVEMENT, COLLECTION }

	public static final ModConfigSpec SPEC;
	public static final ModConfigSpec.ConfigValue<List<Integer>> AMMO;
	public static final ModConfigSpec.ConfigValue<List<Integer>> IDLE_GRUDGE;
	public static final ModConfigSpec.ConfigValue<List<Integer>> ACTION_GRUDGE;
	public static final ModConfigSpec.ConfigValue<List<Integer>> ATTACK_BASE;
	public static final ModConfigSpec.ConfigValue<List<Integer>> ATTACK_DELAY;
	public static final ModConfigSpec.ConfigValue<List<Integer>> EXPERIENCE;
	public static final ModConfigSpec.IntValue EXPERIENCE_MODIFIER;
	public static final ModConfigSpec.IntValue MODERNIZATION_LIMIT;
	public static final ModConfigSpec.IntValue CARESS_MORALE;
	public static final ModConfigSpec.IntValue AIRCRAFT_RECOVERY;
	public static final ModConfigSpec.BooleanValue EASY_MODE;
	public static final ModConfigSpec.BooleanValue DEBUG_MODE;
	public static final ModConfigSpec.BooleanValue CAN_TELEPORT;
	public static final ModConfigSpec.ConfigValue<List<Integer>> TELEPORT;
	public static final ModConfigSpec.IntValue LIST_PAGE_SIZE;
	public static final ModConfigSpec.IntValue WAYPOINT_DISTANCE;
	public static final ModConfigSpec.IntValue CONTAINER_DISTANCE;
	public static final ModConfigSpec.IntValue RECYCLE_SMALL;
	public static final ModConfigSpec.IntValue RECYCLE_LARGE;

	private static final List<Integer> DEFAULT_AMMO = List.of(1,2,2,2,2,3,3,4,4,1,1);
	private static final List<Integer> DEFAULT_IDLE = List.of(5,7,8,9,8,11,12,15,14,4,3);
	private static final List<Integer> DEFAULT_ACTION = List.of(4,8,6,12,3);
	private static final List<Integer> DEFAULT_BASE = List.of(40,80,120,100,100);
	private static final List<Integer> DEFAULT_DELAY = List.of(0,20,50,35,35);
	private static final List<Integer> DEFAULT_XP = List.of(2,4,12,8,24,1,2);

	static {
		ModConfigSpec.Builder b = new ModConfigSpec.Builder();
		b.comment("Ship type order: DD, CL, CA, CAV, CLT, CVL, CV, BB, BBV, SS, AP.").push("consumption");
		AMMO = b.define("ammoByType", DEFAULT_AMMO, v -> validIntegers(v, 11, 0, 45));
		IDLE_GRUDGE = b.define("idleGrudgeByType", DEFAULT_IDLE, v -> validIntegers(v, 11, 0, 120));
		ACTION_GRUDGE = b.comment("Light gun, heavy gun, light aircraft, heavy aircraft, movement per block.")
			.define("actionGrudge", DEFAULT_ACTION, v -> validIntegers(v, 5, 0, 1_000_000));
		EASY_MODE = b.comment("Legacy Mode_Easy: cargo fuel/ammo replenish tenfold; large construction material credit tenfold.")
			.define("easyMode", false);
		b.pop().push("combat");
		ATTACK_BASE = b.comment("Melee, light gun, heavy gun, light aircraft, heavy aircraft; delay = floor(base/speed) + fixed.")
			.define("baseTicks", DEFAULT_BASE, v -> validIntegers(v, 5, 0, 1_000_000));
		ATTACK_DELAY = b.define("fixedTicks", DEFAULT_DELAY, v -> validIntegers(v, 5, 0, 1_000_000));
		AIRCRAFT_RECOVERY = b.defineInRange("aircraftRecoveryBaseTicks", 3600, 1, 30_000);
		b.pop().push("growth");
		EXPERIENCE = b.comment("Melee, light gun, heavy gun, light aircraft, heavy aircraft, transport movement, transport collection.")
			.define("experienceByAction", DEFAULT_XP, v -> validIntegers(v, 7, 0, 1_000_000));
		EXPERIENCE_MODIFIER = b.defineInRange("experienceModifier", 20, 1, 10_000);
		MODERNIZATION_LIMIT = b.defineInRange("modernizationLimit", 3, 3, 100);
		CARESS_MORALE = b.defineInRange("caressMorale", 20, 1, 5000);
		b.pop().push("operations");
		DEBUG_MODE = b.define("debugMode", false);
		CAN_TELEPORT = b.comment("Allow same-dimension following and guarding teleports into loaded, unobstructed chunks (legacy Can_Teleport).")
			.define("canTeleport", true);
		TELEPORT = b.comment("Cooldown ticks, distance squared in blocks (legacy ship_teleport).")
			.define("teleport", List.of(200, 256), v -> validIntegers(v, 2, 0, 1_000_000));
		LIST_PAGE_SIZE = b.defineInRange("listPageSize", 5, 1, 5000);
		WAYPOINT_DISTANCE = b.defineInRange("waypointPairingDistance", 48, 0, 64);
		CONTAINER_DISTANCE = b.defineInRange("containerPairingDistance", 16, 0, 64);
		RECYCLE_SMALL = b.defineInRange("recycleSmall", 20, 0, 1000);
		RECYCLE_LARGE = b.defineInRange("recycleLarge", 20, 0, 1000);
		b.pop();
		SPEC = b.build();
	}

	private ShipRuntimeConfig() {
	}

	/**
	 * Accepts only a List of exactly length elements, each an Integer within min..max inclusive. A
	 * Long, Double or null entry fails, and so does a list of 11 ammo values that contains a 46.
	 */
	public static boolean validIntegers(Object value, int length, int min, int max) {
		return value instanceof List<?> list
			&& list.size() == length
			&& list.stream().allMatch(n -> n instanceof Integer i && i >= min && i <= max);
	}

	/**
	 * List.get throws when index is out of range; the validators fix the lengths, so the callers'
	 * indices 0..10, 0..4, 0..6 and 0..1 stay inside.
	 */
	private static int at(ModConfigSpec.ConfigValue<List<Integer>> value, List<Integer> defaults, int index) {
		List<Integer> list = SPEC.isLoaded() ? value.get() : defaults;
		return list.get(index);
	}

	/**
	 * Maps each ShipClass to its slot in the eleven-entry type order; for example, ammo(CARRIER)
	 * reads index 6, the CV entry, which defaults to 3.
	 */
	public static int shipType(ShipClass type) {
		return switch (type) {
			case DESTROYER -> 0;
			case LIGHT_CRUISER -> 1;
			case HEAVY_CRUISER -> 2;
			case CARRIER -> 6;
			case BATTLESHIP -> 7;
			case AVIATION_BATTLESHIP -> 8;
			case SUBMARINE -> 9;
			case TRANSPORT -> 10;
		};
	}
	public static int ammo(ShipClass type) { return at(AMMO, DEFAULT_AMMO, shipType(type)); }
	public static int idleGrudge(ShipClass type) { return at(IDLE_GRUDGE, DEFAULT_IDLE, shipType(type)); }
	public static int grudge(Action action) { return at(ACTION_GRUDGE, DEFAULT_ACTION, action.ordinal()); }
	public static int experience(Experience action) { return at(EXPERIENCE, DEFAULT_XP, action.ordinal()); }

	/** Attack delay: floor(base / speed) + fixed, at least one tick. */
	public static int attackDelay(int type, double speed) {
		// Rejects a type outside 0..4, and NaN or infinite speed, before any lookup.
		if (type < 0 || type > 4 || !Double.isFinite(speed))
			throw new IllegalArgumentException("Invalid attack delay input");
		// Speed is floored at 0.01 and the float quotient is truncated toward zero. With defaults,
		// heavy gun (type 2) at speed 1.5 gives 120 / 1.5 = 80, and at speed 0.5 gives 240; zero
		// or negative speed is treated as 0.01.
		long scaled = (long) (at(ATTACK_BASE, DEFAULT_BASE, type) / Math.max(0.01F, (float) speed));
		// Adds the fixed ticks and clamps the sum to 1..Integer.MAX_VALUE, so the heavy-gun
		// example yields 80 + 50 = 130.
		return (int) Math.min(Integer.MAX_VALUE, Math.max(1L, scaled + at(ATTACK_DELAY, DEFAULT_DELAY, type)));
	}

	public static int aircraftRecovery(double speed) {
		// Uses the same speed floor as attackDelay plus a flat 20 ticks, with no clamp; with the
		// default base of 3600, speed 2 gives 1800 + 20 = 1820.
		return (int) (intValue(AIRCRAFT_RECOVERY, 3600) / Math.max(0.01F, (float) speed)) + 20;
	}

	public static int experienceModifier() {
		return intValue(EXPERIENCE_MODIFIER, 20);
	}

	public static int modernizationLimit() {
		return intValue(MODERNIZATION_LIMIT, 3);
	}

	public static int caressMorale() {
		return intValue(CARESS_MORALE, 20);
	}

	public static boolean canTeleport() {
		return !SPEC.isLoaded() || CAN_TELEPORT.get();
	}

	public static int teleportCooldown() {
		// The teleport list holds the cooldown at index 0 and the squared distance at index 1; 256
		// corresponds to a 16-block distance.
		return at(TELEPORT, List.of(200, 256), 0);
	}

	public static int teleportDistanceSquared() {
		return at(TELEPORT, List.of(200, 256), 1);
	}

	public static boolean easyMode() {
		return SPEC.isLoaded() && EASY_MODE.get();
	}

	public static boolean debugMode() {
		return SPEC.isLoaded() && DEBUG_MODE.get();
	}

	public static int listPageSize() {
		return intValue(LIST_PAGE_SIZE, 5);
	}

	public static int waypointDistance() {
		return intValue(WAYPOINT_DISTANCE, 48);
	}

	public static int containerDistance() {
		return intValue(CONTAINER_DISTANCE, 16);
	}

	public static int recycleSmall() {
		return intValue(RECYCLE_SMALL, 20);
	}

	public static int recycleLarge() {
		return intValue(RECYCLE_LARGE, 20);
	}

	/**
	 * Backs the single-integer getters; each caller passes a fallback equal to its declared
	 * default.
	 */
	private static int intValue(ModConfigSpec.IntValue value, int fallback) {
		return SPEC.isLoaded() ? value.get() : fallback;
	}
}
