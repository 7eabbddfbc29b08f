/*
 * Chooses sound event ids for ship voice lines from config strings alone, with no game state.
 * select maps a voice type to a category, takes the play rate for the ship's class from the rate
 * rows, applies any matching override row, and returns either the chosen class-specific id or the
 * generic category id. validRate and validOverride check config rows, and permitted rejects ids
 * that have a segment starting with waka.
 */
package com.brirera.shincolle.sound;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Pure voice-event policy.
 * Rows use {@code classId, idle, hit, hurt, death, marry, knockback,
 * item, feed, time} and an override contains {@code classId, category, soundEvent}.
 * Any omitted rate or override falls back to the default event.
 */
public final class ShipVoicePolicy {
	/**
	 * Empty by default, so select sees a rate of 0 and returns generic ids until rate rows are
	 * configured.
	 */
	public static final List<String> DEFAULT_RATES = List.of();

	private static final String[] TYPES = {"idle", "hit", "hurt", "death", "marry", "knockback",
			"item", "feed"};

	private ShipVoicePolicy() {
	}

	public static boolean permitted(String id) {
		if (id == null) return false;
		// Splitting on slash, colon and dot checks every namespace and path segment, so a waka
		// prefix anywhere after a separator is rejected.
		for (String part : id.toLowerCase(java.util.Locale.ROOT).split("[/:.]")) {
			if (part.startsWith("waka")) return false;
		}
		return true;
	}

	public static boolean validRate(Object value) {
		if (!(value instanceof String row)) return false;
		// Spaces are stripped, and -1 keeps trailing empty fields, so a row ending in a comma
		// fails parsing; a row needs a class id of at least 2 and nine percentages from 0 to 100.
		String[] parts = row.replace(" ", "").split(",", -1);
		if (parts.length != 10) return false;
		try {
			if (Integer.parseInt(parts[0]) < 2) return false;
			for (int i = 1; i < parts.length; i++) {
				int percentage = Integer.parseInt(parts[i]);
				if (percentage < 0 || percentage > 100) return false;
			}
			return true;
		} catch (NumberFormatException exception) {
			return false;
		}
	}

	public static String category(int voiceType) {
		// Types 0 to 7 map to TYPES, 10 to 33 map to time0 through time23, and 8, 9 or anything
		// else give null.
		return voiceType >= 0 && voiceType < TYPES.length ? TYPES[voiceType]
				: voiceType >= 10 && voiceType <= 33 ? "time" + (voiceType - 10) : null;
	}

	public static boolean validOverride(Object value) {
		if (!(value instanceof String row)) return false;
		String[] parts = row.split(",", -1);
		// Override rows are not space-stripped, so a space in any field makes it fail the patterns
		// or the category match.
		if (parts.length != 3 || !parts[0].matches("[0-9]+") || !permitted(parts[2])
				|| !parts[2].matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) return false;
		try {
			// Digit strings too large for an int still fail here and are caught below.
			if (Integer.parseInt(parts[0]) < 2) return false;
		} catch (NumberFormatException exception) {
			return false;
		}
		for (int type = 0; type <= 33; type++) {
			if (parts[1].equals(category(type))) return true;
		}
		return false;
	}

	public static String select(int classId, int voiceType, double percentRoll,
			List<? extends String> rates, List<? extends String> overrides, Predicate<String> exists) {
		String category = category(voiceType);
		if (category == null) throw new IllegalArgumentException("Unknown voice type " + voiceType);
		String defaultId = "shincolle:ship." + category;
		// Config class ids are offset by 2, so a class of -2 becomes 0, which no row can match
		// since rows need at least 2.
		int configClassId = classId + 2;
		int rate = 0;
		for (String row : rates) {
			if (!validRate(row)) continue;
			String[] parts = row.replace(" ", "").split(",");
			// Types 0 to 7 read columns 1 to 8, and every time type shares column 9; for example
			// hurt (2) reads column 3. A later matching row replaces an earlier one.
			if (Integer.parseInt(parts[0]) == configClassId) rate = Integer.parseInt(parts[(voiceType >= 10 ? 8 : voiceType) + 1]);
		}
		String selected = defaultId + "." + configClassId;
		boolean overridden = false;
		for (String row : overrides) {
			if (!validOverride(row)) continue;
			String[] parts = row.split(",");
			if (Integer.parseInt(parts[0]) == configClassId && parts[1].equals(category)) {
				selected = parts[2];
				overridden = true;
			}
		}
		// The rate is a percentage and must exceed 1; with rate 40 a roll below 0.4 picks the
		// selected id. Overridden ids skip the existence check, but default class ids must exist.
		return rate > 1 && percentRoll < rate / 100.0D && permitted(selected)
				&& (overridden || exists.test(selected)) ? selected : defaultId;
	}

	public static int hourAt(long gameTime) {
		// Returns an hour index only on exact multiples of 1000 ticks, otherwise -1: 13000 gives
		// 13, 24000 gives 0 and 13001 gives -1.
		return Math.floorMod(gameTime, 1000L) == 0L ? (int) Math.floorMod(gameTime / 1000L, 24L) : -1;
	}
}
