/*
 * Immutable saturation counter: the constructor clamps saturation into 0..maximum, add raises it,
 * and decay lowers it by one until it reaches zero.
 */
package com.brirera.shincolle.entity.state;

/** Immutable saturation counter bounded by a positive maximum. */
public record ShipFoodState(int saturation, int maximum) {
	public static final int LEGACY_DEFAULT_MAXIMUM = 10;
	public ShipFoodState {
		if (maximum <= 0) throw new IllegalArgumentException("maximum must be positive");
		saturation = Math.max(0, Math.min(maximum, saturation));
	}
	public static ShipFoodState empty() { return new ShipFoodState(0, LEGACY_DEFAULT_MAXIMUM); }
	/**
	 * Non-positive amounts return this. The long sum cannot overflow, so saturation 8 plus
	 * Integer.MAX_VALUE caps at 10 instead of wrapping negative.
	 */
	public ShipFoodState add(int amount) { if (amount <= 0) return this; long updated = (long) saturation + amount; return new ShipFoodState((int) Math.min(maximum, updated), maximum); }
	public ShipFoodState decay() { return saturation == 0 ? this : new ShipFoodState(saturation - 1, maximum); }
	public boolean isFull() { return saturation >= maximum; }
}
