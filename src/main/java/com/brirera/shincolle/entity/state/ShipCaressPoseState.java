/*
 * Counts down an 80-tick caress pose window, restarted by touches high enough on the body.
 */
package com.brirera.shincolle.entity.state;

/** Countdown for the caress arm pose. */
public final class ShipCaressPoseState {
	private int ticks;

	public int ticks() { return ticks; }

	public void touch(boolean sitting, int heightPercent) {
		if (heightPercent > (sitting ? 29 : 58)) ticks = 80;
	}

	public void tick() {
		if (ticks > 0) --ticks;
	}
}
