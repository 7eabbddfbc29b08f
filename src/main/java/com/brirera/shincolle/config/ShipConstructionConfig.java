package com.brirera.shincolle.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The small and large shipyard knobs.
 */
public final class ShipConstructionConfig {

	public static final ModConfigSpec SPEC;

	public static final ModConfigSpec.BooleanValue DETERMINISTIC;
	public static final ModConfigSpec.IntValue SMALL_MAX_POWER;
	public static final ModConfigSpec.IntValue SMALL_BUILD_SPEED;
	public static final ModConfigSpec.DoubleValue SMALL_FUEL_MAGNIFICATION;
	public static final ModConfigSpec.IntValue LARGE_MAX_POWER;
	public static final ModConfigSpec.IntValue LARGE_BUILD_SPEED;
	public static final ModConfigSpec.DoubleValue LARGE_FUEL_MAGNIFICATION;

	static {
		// Sections nest as construction.smallShipyard and construction.largeShipyard, so both
		// shipyards can reuse the same key names.
		ModConfigSpec.Builder b = new ModConfigSpec.Builder();
		b.push("construction");
		/*
		 * Deterministic build. On: the shipyard builds a chosen ship or equipment, paid from a
		 * fixed recipe, so the result is predictable. Off (default): the legacy random roll
		 * from the materials.
		 */
		DETERMINISTIC = b.comment("true: the small shipyard builds a chosen ship or equipment from a fixed recipe",
			"(for testing). false: legacy construction, which rolls the result from the materials.")
			.define("deterministicConstruction", false);
		b.push("smallShipyard");
		/* small shipyard capacities (a third of the large max power). */
		SMALL_MAX_POWER = b.comment("Max fuel storage")
			.defineInRange("maxPower", 460800, 1, Integer.MAX_VALUE);
		SMALL_BUILD_SPEED = b.comment("Fuel spent per tick of building")
			.defineInRange("buildSpeed", 48, 1, 1_000_000);
		SMALL_FUEL_MAGNIFICATION = b.comment("Fuel value multiplier")
			.defineInRange("fuelMagnification", 1.0, 0.0, 1000.0);
		b.pop();
		b.push("largeShipyard");
		LARGE_MAX_POWER = b.comment("Max fuel storage")
			.defineInRange("maxPower", 1382400, 1, Integer.MAX_VALUE);
		LARGE_BUILD_SPEED = b.comment("Fuel spent per tick of building")
			.defineInRange("buildSpeed", 48, 1, 1_000_000);
		LARGE_FUEL_MAGNIFICATION = b.comment("Fuel value multiplier")
			.defineInRange("fuelMagnification", 1.0, 0.0, 1000.0);
		b.pop();
		// This pop closes the outer construction section. Every push needs a matching pop before
		// build().
		b.pop();
		SPEC = b.build();
	}

	private ShipConstructionConfig() {
	}

	/** Deterministic build on? Defaults false (legacy random roll) before the config loads. */
	public static boolean deterministic() {
		// The isLoaded check keeps get() from being read before the file loads. The fallback false
		// matches the define default.
		return SPEC.isLoaded() && DETERMINISTIC.get();
	}

	/** Small shipyard max fuel; the default before the config has loaded. */
	public static int smallMaxPower() {
		// Each fallback repeats its define default, so change both together. Here that is 460800;
		// the large yard uses 1382400, three times as much.
		return SPEC.isLoaded() ? SMALL_MAX_POWER.get() : 460800;
	}

	public static int smallBuildSpeed() {
		return SPEC.isLoaded() ? SMALL_BUILD_SPEED.get() : 48;
	}

	public static double smallFuelMagnification() {
		return SPEC.isLoaded() ? SMALL_FUEL_MAGNIFICATION.get() : 1.0;
	}

	public static int largeMaxPower() {
		return SPEC.isLoaded() ? LARGE_MAX_POWER.get() : 1382400;
	}

	public static int largeBuildSpeed() {
		return SPEC.isLoaded() ? LARGE_BUILD_SPEED.get() : 48;
	}

	public static double largeFuelMagnification() {
		return SPEC.isLoaded() ? LARGE_FUEL_MAGNIFICATION.get() : 1.0;
	}
}
