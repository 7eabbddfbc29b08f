/*
 * Holds inclusive patrol size bounds of 0..16 and rolls a size; when maximum is not above minimum,
 * the result is the minimum but at least one.
 */
package com.brirera.shincolle.spawn;

import net.minecraft.util.RandomSource;

public record PatrolGroupSize(int minimum, int maximum) {

	public PatrolGroupSize {
		if (minimum < 0 || maximum < 0 || minimum > 16 || maximum > 16) {
			throw new IllegalArgumentException("Patrol size bounds must be between 0 and 16");
		}
	}

	public int roll(RandomSource random) {
		return maximum > minimum
				? minimum + random.nextInt(maximum - minimum + 1) : Math.max(1, minimum);
	}
}
