/*
 * Defines the voices and lighting sections, plus a top-level menu distance, in a NeoForge config
 * spec, and exposes static getters for them. Each getter returns the configured value once SPEC is
 * loaded and otherwise the declared default. Before the file is read, the toggles therefore read
 * true, volumes read 1.0 (0.7 for attacks), and the voice lists fall back to ShipVoicePolicy's
 * defaults or an empty list.
 */
package com.brirera.shincolle.config;

import com.brirera.shincolle.sound.ShipVoicePolicy;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Voice, lighting and ship-menu presentation knobs. */
public final class ShipPresentationConfig {
	public static final ModConfigSpec SPEC;
	public static final ModConfigSpec.BooleanValue TIMEKEEPING;
	public static final ModConfigSpec.DoubleValue SHIP_VOLUME;
	public static final ModConfigSpec.DoubleValue TIME_VOLUME;
	public static final ModConfigSpec.DoubleValue ATTACK_VOLUME;
	public static final ModConfigSpec.ConfigValue<List<? extends String>> CUSTOM_RATES;
	public static final ModConfigSpec.ConfigValue<List<? extends String>> CUSTOM_EVENTS;
	public static final ModConfigSpec.BooleanValue FLARES;
	public static final ModConfigSpec.BooleanValue SEARCHLIGHTS;
	public static final ModConfigSpec.IntValue SEARCHLIGHT_INTERVAL;
	public static final ModConfigSpec.IntValue MENU_DISTANCE;

	static {
		ModConfigSpec.Builder b = new ModConfigSpec.Builder();
		b.push("voices");
		TIMEKEEPING = b.comment("Legacy Can_Timekeeping: every 1000 world-time ticks, gated by each ship's setting.")
			.define("timekeeping", true);
		SHIP_VOLUME = b.defineInRange("shipVolume", 1D, 0D, 10D);
		TIME_VOLUME = b.defineInRange("timekeepingVolume", 1D, 0D, 10D);
		ATTACK_VOLUME = b.defineInRange("attackVolume", 0.7D, 0D, 10D);
		// Both voice lists allow an empty list, and each entry must pass the given ShipVoicePolicy
		// predicate for the list to validate; the rates default is the same list rates() returns
		// before load.
		CUSTOM_RATES = b.comment("ship ID (legacy class + 2), idle, hit, hurt, death, marry, knockback, item, feed, timekeeping. Percent 0..100.")
			.defineListAllowEmpty("customRates", ShipVoicePolicy.DEFAULT_RATES, ShipVoicePolicy::validRate);
		CUSTOM_EVENTS = b.comment("Resource-pack overrides: shipID,category,namespace:event. Categories idle/hit/hurt/death/marry/knockback/item/feed/time0..time23. waka names are prohibited.")
			.defineListAllowEmpty("customEvents", List.of(), ShipVoicePolicy::validOverride);
		b.pop();
		b.push("lighting");
		FLARES = b.define("flares", true);
		SEARCHLIGHTS = b.define("searchlights", true);
		SEARCHLIGHT_INTERVAL = b.defineInRange("searchlightIntervalTicks", 4, 1, 1200);
		b.pop();
		// Defined after the lighting pop, so this key sits at the top level rather than inside
		// either section; the default of 64 is also the allowed maximum.
		MENU_DISTANCE = b.comment("Close the nearby ship inventory beyond this distance; legacy Close_GUI_Distance.")
			.defineInRange("menuDistance", 64, 2, 64);
		SPEC = b.build();
	}

	private ShipPresentationConfig() {
	}

	public static boolean timekeeping() {
		// Reads true before load, matching the declared default, so timekeeping stays on until a
		// loaded config turns it off.
		return !SPEC.isLoaded() || TIMEKEEPING.get();
	}

	/**
	 * Any type of 10 or above uses the timekeeping volume and anything lower uses the ship volume;
	 * for example, volume(12) reads timekeepingVolume and volume(3) reads shipVolume.
	 */
	public static float volume(int type) {
		return (float) (SPEC.isLoaded() ? (type >= 10 ? TIME_VOLUME : SHIP_VOLUME).get() : 1D);
	}

	public static float attackVolume() {
		return (float) (SPEC.isLoaded() ? ATTACK_VOLUME.get() : 0.7D);
	}

	public static List<? extends String> rates() {
		return SPEC.isLoaded() ? CUSTOM_RATES.get() : ShipVoicePolicy.DEFAULT_RATES;
	}

	public static List<? extends String> overrides() {
		return SPEC.isLoaded() ? CUSTOM_EVENTS.get() : List.of();
	}

	public static boolean flares() {
		return !SPEC.isLoaded() || FLARES.get();
	}

	public static boolean searchlights() {
		return !SPEC.isLoaded() || SEARCHLIGHTS.get();
	}

	public static int searchlightInterval() {
		return SPEC.isLoaded() ? SEARCHLIGHT_INTERVAL.get() : 4;
	}

	public static int menuDistance() {
		return SPEC.isLoaded() ? MENU_DISTANCE.get() : 64;
	}
}
