package com.brirera.shincolle.entity.state;

/**
 * Typed access to the 16-bit model display state.  Rigging and armour bits
 * toggle independently; three hat bits encode a single hat style.
 */
public final class ShipModelDisplayState {
	public static final int RIGGING_BIT = 0;
	public static final int ARMOR_BIT = 1;
	public static final int HAT_PRIMARY_BIT = 2;
	public static final int HAT_SECONDARY_BIT = 3;
	public static final int HAT_TERTIARY_BIT = 4;
	/**
	 * Rigging bit only.
	 */
	public static final int DEFAULT = 1;

	private static final int MASK = 0xFFFF;

	private ShipModelDisplayState() {}

	/**
	 * Keeps only the low 16 bits.
	 */
	public static int sanitize(int state) {
		return state & MASK;
	}

	public static boolean isVisible(int state, int bit) {
		return bit >= 0 && bit < 16 && (sanitize(state) & 1 << bit) != 0;
	}

	public static int toggle(int state, int bit) {
		// An out-of-range bit leaves the state unchanged apart from the 16-bit mask.
		return bit >= 0 && bit < 16 ? sanitize(state ^ 1 << bit) : sanitize(state);
	}

	/** 0 = no hat, 1 = first hat, 2 = second and third, 3 = second only, 4 = third only. */
	public static int hatStyle(int state) {
		// The primary hat bit wins over the other two.
		if (isVisible(state, HAT_PRIMARY_BIT)) return 1;
		boolean secondary = isVisible(state, HAT_SECONDARY_BIT);
		boolean tertiary = isVisible(state, HAT_TERTIARY_BIT);
		if (secondary && tertiary) return 2;
		if (secondary) return 3;
		return tertiary ? 4 : 0;
	}

	public static int withHatStyle(int state, int style) {
		// 28 clears bits 2-4, the three hat bits.
		int cleared = sanitize(state) & ~28;
		// Styles wrap modulo 5: -1 becomes 4 and 5 becomes 0.
		return switch (Math.floorMod(style, 5)) {
			case 1 -> cleared | 1 << HAT_PRIMARY_BIT;
			case 2 -> cleared | 1 << HAT_SECONDARY_BIT | 1 << HAT_TERTIARY_BIT;
			case 3 -> cleared | 1 << HAT_SECONDARY_BIT;
			case 4 -> cleared | 1 << HAT_TERTIARY_BIT;
			default -> cleared;
		};
	}
}
