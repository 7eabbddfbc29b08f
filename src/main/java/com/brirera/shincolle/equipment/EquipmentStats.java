/*
 * Holds the eighteen stat bonuses one piece of equipment grants and sums them across pieces. The
 * shorter constructors cover prefixes of the field list and set every later field to zero, each
 * delegating down to the canonical constructor. That constructor rejects NaN and infinite values,
 * so no instance can hold one. plus adds two bundles field by field, and NONE is its neutral
 * element.
 */
package com.brirera.shincolle.equipment;

/**
 * Stat bonuses contributed by a piece of equipment.
 */
public record EquipmentStats(
        double meleeDamageBonus,
        double lightAttackDamageBonus,
        double lightAttackRangeBonus,
        double defenseBonus,
        double accuracyBonus,
        double evasionBonus,
        double antiAirBonus,
        double heavyAttackDamageBonus,
        double torpedoDamageBonus,
        double aircraftDamageBonus,
        double antiSubBonus,
        double attackSpeedBonus,
        double movementSpeedBonus,
        double criticalChanceBonus,
        double doubleHitChanceBonus,
        double tripleHitChanceBonus,
        double ammoSupplyMultiplierBonus,
        double grudgeSupplyMultiplierBonus) {
    /**
     * All-zero bundle; x.plus(NONE) returns a bundle whose values equal x's.
     */
    public static final EquipmentStats NONE = new EquipmentStats(
            0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D);

    /**
     * Seventeen-value form; grudgeSupplyMultiplierBonus is set to zero.
     */
    public EquipmentStats(double melee, double light, double range, double defense,
                          double accuracy, double evasion, double antiAir, double heavy,
                          double torpedo, double aircraft, double antiSub, double speed,
                          double movement, double critical, double doubleHit,
                          double tripleHit, double ammoSupply) {
        this(melee, light, range, defense, accuracy, evasion, antiAir, heavy, torpedo,
                aircraft, antiSub, speed, movement, critical, doubleHit, tripleHit,
                ammoSupply, 0D);
    }

    /**
     * Sixteen-value form; routes through the seventeen-value constructor, so both supply
     * multiplier bonuses are zero.
     */
    public EquipmentStats(double melee, double light, double range, double defense,
                          double accuracy, double evasion, double antiAir, double heavy,
                          double torpedo, double aircraft, double antiSub, double speed,
                          double movement, double critical, double doubleHit,
                          double tripleHit) {
        this(melee, light, range, defense, accuracy, evasion, antiAir, heavy, torpedo,
                aircraft, antiSub, speed, movement, critical, doubleHit, tripleHit, 0D);
    }

    /**
     * Fourteen values; doubleHitChanceBonus and tripleHitChanceBonus become zero through the
     * sixteen-value constructor.
     */
    public EquipmentStats(double melee, double light, double range, double defense,
                          double accuracy, double evasion, double antiAir, double heavy,
                          double torpedo, double aircraft, double antiSub, double speed,
                          double movement, double critical) {
        this(melee, light, range, defense, accuracy, evasion, antiAir, heavy, torpedo,
                aircraft, antiSub, speed, movement, critical, 0D, 0D);
    }

    /**
     * Thirteen values; the critical, double-hit and triple-hit chances become zero.
     */
    public EquipmentStats(double melee, double light, double range, double defense,
                          double accuracy, double evasion, double antiAir, double heavy,
                          double torpedo, double aircraft, double antiSub, double speed,
                          double movement) {
        this(melee, light, range, defense, accuracy, evasion, antiAir, heavy, torpedo,
                aircraft, antiSub, speed, movement, 0D, 0D, 0D);
    }

    /**
     * Melee, light attack and range only: new EquipmentStats(2, 1, 0.5) yields melee 2, light 1,
     * range 0.5 and zero for the other fifteen fields.
     */
    public EquipmentStats(double meleeDamageBonus, double lightAttackDamageBonus,
                          double lightAttackRangeBonus) {
        this(meleeDamageBonus, lightAttackDamageBonus, lightAttackRangeBonus,
                0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D);
    }

    /**
     * Seven values ending at antiAir; heavy attack through triple hit are padded with nine zeros,
     * and both supply multipliers are zero.
     */
    public EquipmentStats(double melee, double light, double range, double defense,
                          double accuracy, double evasion, double antiAir) {
        this(melee, light, range, defense, accuracy, evasion, antiAir, 0D, 0D, 0D, 0D,
                0D, 0D, 0D, 0D, 0D);
    }

    /**
     * Every constructor ends here, so a NaN or infinite argument from any of them throws
     * IllegalArgumentException naming the field.
     */
    public EquipmentStats {
        requireFinite(meleeDamageBonus, "meleeDamageBonus");
        requireFinite(lightAttackDamageBonus, "lightAttackDamageBonus");
        requireFinite(lightAttackRangeBonus, "lightAttackRangeBonus");
        requireFinite(defenseBonus, "defenseBonus");
        requireFinite(accuracyBonus, "accuracyBonus");
        requireFinite(evasionBonus, "evasionBonus");
        requireFinite(antiAirBonus, "antiAirBonus");
        requireFinite(heavyAttackDamageBonus, "heavyAttackDamageBonus");
        requireFinite(torpedoDamageBonus, "torpedoDamageBonus");
        requireFinite(aircraftDamageBonus, "aircraftDamageBonus");
        requireFinite(antiSubBonus, "antiSubBonus");
        requireFinite(attackSpeedBonus, "attackSpeedBonus");
        requireFinite(movementSpeedBonus, "movementSpeedBonus");
        requireFinite(criticalChanceBonus, "criticalChanceBonus");
        requireFinite(doubleHitChanceBonus, "doubleHitChanceBonus");
        requireFinite(tripleHitChanceBonus, "tripleHitChanceBonus");
        requireFinite(ammoSupplyMultiplierBonus, "ammoSupplyMultiplierBonus");
        requireFinite(grudgeSupplyMultiplierBonus, "grudgeSupplyMultiplierBonus");
    }

    /**
     * The result passes the same finiteness checks, so adding 1e308 to 1e308 in any field
     * overflows to infinity and throws.
     */
    public EquipmentStats plus(EquipmentStats other) {
        return new EquipmentStats(
                meleeDamageBonus + other.meleeDamageBonus,
                lightAttackDamageBonus + other.lightAttackDamageBonus,
                lightAttackRangeBonus + other.lightAttackRangeBonus,
                defenseBonus + other.defenseBonus,
                accuracyBonus + other.accuracyBonus,
                evasionBonus + other.evasionBonus,
                antiAirBonus + other.antiAirBonus,
                heavyAttackDamageBonus + other.heavyAttackDamageBonus,
                torpedoDamageBonus + other.torpedoDamageBonus,
                aircraftDamageBonus + other.aircraftDamageBonus,
                antiSubBonus + other.antiSubBonus,
                attackSpeedBonus + other.attackSpeedBonus,
                movementSpeedBonus + other.movementSpeedBonus,
                criticalChanceBonus + other.criticalChanceBonus,
                doubleHitChanceBonus + other.doubleHitChanceBonus,
                tripleHitChanceBonus + other.tripleHitChanceBonus,
                ammoSupplyMultiplierBonus + other.ammoSupplyMultiplierBonus,
                grudgeSupplyMultiplierBonus + other.grudgeSupplyMultiplierBonus
        );
    }

    /**
     * Rejects both infinities and NaN, because Double.isFinite is false for all three.
     */
    private static void requireFinite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
    }
}
