/*
 * Computes a head tilt that eases between 0 and -0.27, picking a new tilted or straight target
 * once more than 70 plus a roll ticks have passed.
 */
package com.brirera.shincolle.entity.state;

import java.util.function.IntUnaryOperator;

import net.minecraft.util.Mth;

/** Periodic head tilt, driven by explicit ticks. */
public final class ShipHeadTiltState {
	private int startedAt;
	private boolean targetTilted;
	private boolean tilted;

	public float angle(int tick, float age, IntUnaryOperator random) {
		int elapsed = tick - startedAt;
		float maximum = -0.27F;
		// Adds the fractional part of age to the elapsed ticks, giving a smooth time within the
		// cycle.
		float partial = age - (int) age + elapsed;
		if (elapsed > 70 + random.applyAsInt(5)) {
			startedAt = tick;
			partial = age - (int) age;
			targetTilted = random.applyAsInt(10) > 4;
		}
		if (targetTilted) {
			if (tilted) return maximum;
			float angle = Mth.sin(partial * 0.1F * 1.5708F) * maximum;
			// Snaps to the maximum within 0.03 of it or after 10 ticks; later calls then return
			// the maximum until the target changes.
			if (angle - 0.03F < maximum || partial > 10.0F) { tilted = true; angle = maximum; }
			return angle;
		}
		if (!tilted) return 0.0F;
		float angle = (1.0F - Mth.sin(partial * 0.2F * 1.5708F)) * maximum;
		if (angle + 0.03F > 0.0F || partial > 8.0F) { tilted = false; angle = 0.0F; }
		return angle;
	}
}
