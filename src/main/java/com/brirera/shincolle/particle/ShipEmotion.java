/*
 * Each constant names a vertical strip in a 16 by 16 emotion atlas: its column, its first row, how
 * many cells tall one frame is, and the last age it animates to. The UV methods turn an age into
 * texture bounds, moving the frame down one row per tick until maximumAge. legacy maps stored
 * numeric ids to constants.
 */
package com.brirera.shincolle.particle;

import java.util.Locale;

/** Emotion particle atlas cells, with lookup by legacy numeric id. */
public enum ShipEmotion {
	DROP(0, 0, 1, 15),
	HEART(1, 0, 1, 7),
	SWEAT(1, 8, 1, 7),
	QUESTION(2, 0, 1, 7),
	EXCLAMATION(2, 8, 1, 7),
	ELLIPSIS(3, 0, 1, 7),
	ANGER(3, 8, 1, 7),
	NOTE(4, 0, 1, 15),
	CRY(5, 0, 1, 7),
	DROOL(5, 8, 1, 7),
	CONFUSED(6, 0, 1, 7),
	SEARCHING(6, 8, 1, 7),
	SHOCKED(7, 0, 2, 14),
	NOD(8, 0, 1, 7),
	STARRY(8, 8, 1, 7),
	KISS(9, 0, 1, 7),
	LAUGH(9, 8, 1, 7),
	SMIRK(10, 0, 1, 15),
	DISAPPOINTED(11, 0, 1, 7),
	LICK(11, 8, 1, 7),
	ORZ(12, 0, 1, 7),
	/**
	 * Constants with maximumAge 0 are single still frames, packed down column 12 from row 8.
	 */
	CIRCLE(12, 8, 1, 0),
	CROSS(12, 9, 1, 0),
	INTERROBANG(12, 10, 1, 0),
	ROCK(12, 11, 1, 0),
	PAPER(12, 12, 1, 0),
	SCISSORS(12, 13, 1, 0),
	CONTENT(12, 14, 1, 0),
	SURPRISE(12, 15, 1, 0),
	BLINK(13, 0, 1, 7),
	HMPH(13, 8, 1, 7),
	BLUSH(14, 0, 1, 3),
	AWKWARD(14, 4, 1, 5),
	TONGUE(14, 10, 1, 4),
	SPEECHLESS(14, 15, 1, 0);

	/**
	 * One atlas cell as a fraction of the texture, so U and V stay in 0 to 1.
	 */
	public static final float CELL = 1.0F / 16.0F;
	private final int column;
	private final int row;
	private final int frameHeight;
	private final int maximumAge;

	ShipEmotion(int column, int row, int frameHeight, int maximumAge) {
		this.column = column;
		this.row = row;
		this.frameHeight = frameHeight;
		this.maximumAge = maximumAge;
	}

	public float minimumU() {
		return column * CELL;
	}

	public float maximumU() {
		return minimumU() + CELL;
	}

	/**
	 * The age is capped so the last frame holds: HEART at age 10 gives (0 + 7) / 16 = 0.4375.
	 */
	public float minimumV(int age) {
		return (row + Math.min(age, maximumAge)) * CELL;
	}

	/**
	 * SHOCKED has frameHeight 2, so at age 3 it spans V from 3/16 to 5/16.
	 */
	public float maximumV(int age) {
		return minimumV(age) + CELL * frameHeight;
	}

	public int frameHeight() {
		return frameHeight;
	}

	public int maximumAge() {
		return maximumAge;
	}

	public String id() {
		return name().toLowerCase(Locale.ROOT);
	}

	/**
	 * Negative or too-large ids fall back to DROP instead of throwing.
	 */
	public static ShipEmotion legacy(int id) {
		return id >= 0 && id < LEGACY.length ? LEGACY[id] : DROP;
	}

	/**
	 * The array index is the stored id, from 0 to 34. Lookup goes through this array, not
	 * ordinal(), so reordering the constants leaves saved ids unchanged.
	 */
	private static final ShipEmotion[] LEGACY = {
			DROP, HEART, SWEAT, QUESTION, EXCLAMATION, ELLIPSIS, ANGER, NOTE, CRY,
			DROOL, CONFUSED, SEARCHING, SHOCKED, NOD, STARRY, KISS, LAUGH,
			SMIRK, DISAPPOINTED, LICK, ORZ, CIRCLE, CROSS, INTERROBANG,
			ROCK, PAPER, SCISSORS, CONTENT, SURPRISE, BLINK, HMPH, BLUSH,
			AWKWARD, TONGUE, SPEECHLESS
	};
}
