package com.brirera.shincolle.entity.state;

/** State-only model part counts keyed by legacy ship class id. */
public final class ShipModelSettings {
	private ShipModelSettings() {}

	/** Returns the number of legacy render-state parts for a ship class. */
	public static int count(int legacyClassId) {
		return switch (legacyClassId) {
			case 0, 1, 2, 3, 26, 28, 54 -> 1;
			case 18, 30, 33, 37, 53, 61, 62 -> 2;
			case 14, 15, 16, 20, 38, 39, 44, 57, 63, 72 -> 3;
			case 9, 13, 17, 19, 21, 31, 46, 51, 58, 59, 60 -> 4;
			case 12, 49, 52, 56 -> 5;
			case 27, 36 -> 6;
			case 29, 47, 48 -> 8;
			// Unlisted classes, including 10, have no parts.
			default -> 0;
		};
	}
}
