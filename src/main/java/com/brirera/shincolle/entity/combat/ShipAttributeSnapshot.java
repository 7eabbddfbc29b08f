/*
 * Attributes live in a fixed index order, from 0 health through 8 hit range and 15 dodge to 20
 * knockback resistance, and every array here uses that order. values() and fromValues convert
 * between record and array, and each combining method works by index and then rebuilds a snapshot.
 * assemble groups indices by how each source applies: added in full, added after a scale, or used
 * as a multiplier. It then caps, floors at zero and applies minimum values.
 */
package com.brirera.shincolle.entity.combat;

/**
 * Immutable snapshot of the 21 ship attributes. The assemble overloads combine
 * raw, equipment, morale, potion and formation values into final attributes.
 */
public record ShipAttributeSnapshot(
        double health, double lightAttack, double heavyAttack, double airLightAttack,
        double airHeavyAttack, double defense, double attackSpeed, double movement,
        double hitRange, double critical, double doubleHit, double tripleHit,
        double missReduction, double antiAir, double antiSub, double dodge,
        double experience, double grudgeSupply, double ammoSupply, double healthRecovery,
        double knockbackResistance) {
    /**
     * Upper caps by index, where -1 means uncapped. For example, defense is capped at 0.8, attack
     * speed at 4.0, hit range at 64, dodge at 0.75 and knockback resistance at 1.
     */
    private static final double[] DEFAULT_LIMITS = {
            -1, -1, -1, -1, -1, 0.8, 4.0, 0.6, 64, 0.9, 0.9, 0.9, 0.9, -1, -1, 0.75, -1, -1, -1, -1, 1
    };

    /**
     * All zeros, so when passed as equipment or potion it adds nothing.
     */
    public static final ShipAttributeSnapshot ZERO =
            fromValues(new double[21]);
    /**
     * Holds 1 at every index where assemble multiplies by morale (1 to 4, 6 and 9 to 14) and 0
     * where it adds morale, so passing it as morale leaves the result unchanged.
     */
    public static final ShipAttributeSnapshot NEUTRAL_MORALE =
            fromValues(new double[]{0, 1, 1, 1, 1, 0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0});
    /**
     * Like NEUTRAL_MORALE except index 5 is 1, because assemble multiplies defense by formation
     * but adds morale to it.
     */
    public static final ShipAttributeSnapshot NEUTRAL_FORMATION =
            fromValues(new double[]{0, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0});

    /**
     * NaN or infinity throws here, so an overflow in any combining method fails when fromValues
     * builds the result.
     */
    public ShipAttributeSnapshot {
        for (double value : new double[]{health, lightAttack, heavyAttack, airLightAttack,
                airHeavyAttack, defense, attackSpeed, movement, hitRange, critical,
                doubleHit, tripleHit, missReduction, antiAir, antiSub, dodge,
                experience, grudgeSupply, ammoSupply, healthRecovery, knockbackResistance}) {
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("ship attribute must be finite");
            }
        }
    }

    /**
     * Packs the six scales in the order the array form reads them and applies DEFAULT_LIMITS.
     */
    public static ShipAttributeSnapshot assemble(ShipAttributeSnapshot raw,
                                                 ShipAttributeSnapshot equipment,
                                                 ShipAttributeSnapshot morale,
                                                 ShipAttributeSnapshot potion,
                                                 ShipAttributeSnapshot formation,
                                                 double healthScale, double attackScale,
                                                 double defenseScale, double speedScale,
                                                 double movementScale, double hitScale) {
        return assemble(raw, equipment, morale, potion, formation,
                new double[]{healthScale, attackScale, defenseScale, speedScale, movementScale, hitScale},
                DEFAULT_LIMITS);
    }

    public static ShipAttributeSnapshot assemble(ShipAttributeSnapshot raw,
                                                 ShipAttributeSnapshot equipment,
                                                 ShipAttributeSnapshot morale,
                                                 ShipAttributeSnapshot potion,
                                                 ShipAttributeSnapshot formation,
                                                 double[] scales, double[] maxima) {
        // Validation happens before any arithmetic: scales must be finite and non-negative, and
        // limits finite and at least -1.
        if (scales.length != 6 || maxima.length != 21) {
            throw new IllegalArgumentException("invalid ship attribute configuration length");
        }
        for (double value : scales) {
            if (!Double.isFinite(value) || value < 0) {
                throw new IllegalArgumentException("invalid ship attribute scale");
            }
        }
        for (double value : maxima) {
            if (!Double.isFinite(value) || value < -1) {
                throw new IllegalArgumentException("invalid ship attribute limit");
            }
        }
        double healthScale = scales[0];
        double attackScale = scales[1];
        double defenseScale = scales[2];
        double speedScale = scales[3];
        double movementScale = scales[4];
        double hitScale = scales[5];
        double[] rawValues = raw.values();
        double[] equipmentValues = equipment.values();
        double[] moraleValues = morale.values();
        double[] potionValues = potion.values();
        double[] formationValues = formation.values();
        double[] result = new double[21];
        // Raw and equipment count in full, and only the other three sources are scaled. For
        // example, raw 20, equipment 5, potion 2 and healthScale 1.5 give 20 + 5 + 2 × 1.5 = 28.
        result[0] = rawValues[0] + equipmentValues[0]
                + (moraleValues[0] + potionValues[0] + formationValues[0]) * healthScale;
        result[8] = rawValues[8] + equipmentValues[8]
                + (moraleValues[8] + potionValues[8] + formationValues[8]) * hitScale;
        // Dodge through knockback resistance are plain sums of all five sources.
        for (int index : new int[]{15, 16, 17, 18, 19, 20}) {
            result[index] = rawValues[index] + equipmentValues[index]
                    + moraleValues[index] + potionValues[index] + formationValues[index];
        }
        // Movement takes no formation value.
        result[7] = rawValues[7] + equipmentValues[7]
                + (moraleValues[7] + potionValues[7]) * movementScale;
        // For example, raw 10, equipment 2, potion 1, attackScale 1, morale 1.2 and formation 1
        // give (10 + 2 + 1) × 1.2 = 15.6.
        for (int index : new int[]{1, 3}) {
            result[index] = (rawValues[index] + equipmentValues[index]
                    + potionValues[index] * attackScale)
                    * moraleValues[index] * formationValues[index];
        }
        // Heavy and air heavy attacks weight the potion three times as much as the light ones.
        for (int index : new int[]{2, 4}) {
            result[index] = (rawValues[index] + equipmentValues[index]
                    + potionValues[index] * 3.0 * attackScale)
                    * moraleValues[index] * formationValues[index];
        }
        result[6] = (rawValues[6] + equipmentValues[6]
                + potionValues[6] * speedScale)
                * moraleValues[6] * formationValues[6];
        // Critical through anti-sub add the potion unscaled, then multiply by morale and
        // formation.
        for (int index : new int[]{9, 10, 11, 12, 13, 14}) {
            result[index] = (rawValues[index] + equipmentValues[index]
                    + potionValues[index])
                    * moraleValues[index] * formationValues[index];
        }
        // Defense adds morale and potion after defenseScale and multiplies only by formation.
        result[5] = (rawValues[5] + equipmentValues[5]
                + (moraleValues[5] + potionValues[5]) * defenseScale)
                * formationValues[5];
        // A cap applies only when the limit is 0 or above; then values are floored at zero. For
        // example, defense 0.95 becomes 0.8, and -0.1 becomes 0.
        for (int i = 0; i < result.length; i++) {
            if (maxima[i] >= 0) result[i] = Math.min(maxima[i], result[i]);
            result[i] = Math.max(0.0, result[i]);
        }
        // These minimums run after the caps, so health, the four attacks and hit range end at
        // least 1, and attack speed at least 0.2, even if a limit is lower.
        for (int index : new int[]{0, 1, 2, 3, 4, 8}) result[index] = Math.max(1.0, result[index]);
        result[6] = Math.max(0.2, result[6]);
        return fromValues(result);
    }

    /**
     * All scales are 1 and the default limits apply.
     */
    public static ShipAttributeSnapshot assemble(ShipAttributeSnapshot raw,
                                                 ShipAttributeSnapshot equipment,
                                                 ShipAttributeSnapshot morale,
                                                 ShipAttributeSnapshot potion,
                                                 ShipAttributeSnapshot formation) {
        return assemble(raw, equipment, morale, potion, formation, 1, 1, 1, 1, 1, 1);
    }

    /**
     * Adds potion to raw at every index with no scales, morale, formation or caps, floors at zero,
     * then applies the same minimums. values() gives a fresh array, so raw is not changed.
     */
    public static ShipAttributeSnapshot assembleHostile(ShipAttributeSnapshot raw,
                                                        ShipAttributeSnapshot potion) {
        double[] result = raw.values();
        double[] additions = potion.values();
        for (int i = 0; i < result.length; i++) result[i] = Math.max(0, result[i] + additions[i]);
        for (int index : new int[]{0, 1, 2, 3, 4, 8}) result[index] = Math.max(1.0, result[index]);
        result[6] = Math.max(0.2, result[6]);
        return fromValues(result);
    }

    /**
     * Index mapping: 0 uses scales[0], 1 to 4 share scales[1], and 5 to 8 use scales[2] to
     * scales[5]; indices 9 to 20 are left unchanged. Scale values are not validated here.
     */
    public static ShipAttributeSnapshot scaledRaw(ShipAttributeSnapshot raw, double[] scales) {
        if (scales.length != 6) throw new IllegalArgumentException("expected six scales");
        double[] values = raw.values();
        values[0] *= scales[0];
        for (int i = 1; i <= 4; i++) values[i] *= scales[1];
        values[5] *= scales[2];
        values[6] *= scales[3];
        values[7] *= scales[4];
        values[8] *= scales[5];
        return fromValues(values);
    }

    /**
     * The array order must match the record's component order.
     */
    static ShipAttributeSnapshot fromValues(double[] attributes) {
        if (attributes.length != 21) throw new IllegalArgumentException("expected 21 attributes");
        return new ShipAttributeSnapshot(attributes[0], attributes[1], attributes[2],
                attributes[3], attributes[4], attributes[5], attributes[6], attributes[7],
                attributes[8], attributes[9], attributes[10], attributes[11], attributes[12],
                attributes[13], attributes[14], attributes[15], attributes[16], attributes[17],
                attributes[18], attributes[19], attributes[20]);
    }

    /**
     * Builds the full array on each call; an index outside 0 to 20 throws
     * ArrayIndexOutOfBoundsException.
     */
    public double value(int index) { return values()[index]; }

    /**
     * Returns a new array on each call, so callers may change it without affecting the record.
     */
    double[] values() {
        return new double[]{health, lightAttack, heavyAttack, airLightAttack, airHeavyAttack,
                defense, attackSpeed, movement, hitRange, critical, doubleHit, tripleHit,
                missReduction, antiAir, antiSub, dodge, experience, grudgeSupply,
                ammoSupply, healthRecovery, knockbackResistance};
    }
}
