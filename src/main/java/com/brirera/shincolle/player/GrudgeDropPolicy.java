package com.brirera.shincolle.player;

/**
 * Pure deterministic sampler for mob drops. `dropRate` is the expected number
 * of items; fractional values are decided by one random roll in [0,1).
 */
public final class GrudgeDropPolicy {
    private GrudgeDropPolicy() {}

    public static int amount(double dropRate, double roll) {
        if (!Double.isFinite(dropRate) || dropRate < 0.0D || dropRate > 64.0D
                || !Double.isFinite(roll) || roll < 0.0D || roll >= 1.0D) {
            throw new IllegalArgumentException("Invalid grudge rate or roll");
        }
        int whole = (int) dropRate;
        // The fractional part is the chance of one extra item. Rate 2.3 with roll 0.2 gives 3,
        // with roll 0.5 gives 2, averaging 2.3.
        return whole + (roll < dropRate - whole ? 1 : 0);
    }
}
