/*
 * Defines a fixed catalogue of support equipment, where each constant pairs a Role with an
 * EquipmentStats built once in the constructor. That object is built from thirteen positional
 * numbers plus bonuses looked up by the constant's name. Armor-piercing shells gain multiple-hit
 * values, the ammunition entries in legacyAmmoSupplyBonus gain an ammo-supply value, and turbines
 * and the electromagnetic catapult gain a grudge-supply value. missReduction supplies a separate
 * per-constant value that is not part of the stats object, and id turns the constant name into a
 * lowercase key.
 */
package com.brirera.shincolle.equipment;

import java.util.Locale;

public enum LegacySupportEquipment {
    /**
     * Arguments after the role follow the constructor order: light, heavy, lightAntiAir,
     * heavyAntiAir, defense, speed, movement, range, critical, accuracy, antiAir, antiSub, dodge.
     * For example, FORTY_MM_TWIN_AUTOCANNON sets only movement -0.05, critical 0.01 and antiAir
     * 35.
     */
    THREE_INCH_SINGLE_HIGH_ANGLE_GUN(Role.MACHINEGUN, 1.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, -0.02D, 0.0D, 0.0D, 0.0D, 8.0D, 0.0D, 0.0D),
    FIVE_INCH_SINGLE_HIGH_ANGLE_GUN(Role.MACHINEGUN, 2.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, -0.02D, 0.0D, 0.0D, 0.0D, 12.0D, 0.0D, 0.0D),
    TWELVE_POINT_SEVEN_MM_MACHINE_GUN(Role.MACHINEGUN, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, -0.03D, 0.0D, 0.0D, 0.0D, 18.0D, 0.0D, 0.0D),
    TWENTY_MM_MACHINE_GUN(Role.MACHINEGUN, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, -0.04D, 0.0D, 0.0D, 0.0D, 25.0D, 0.0D, 0.0D),
    FORTY_MM_TWIN_AUTOCANNON(Role.MACHINEGUN, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, -0.05D, 0.0D, 0.01D, 0.0D, 35.0D, 0.0D, 0.0D),
    FORTY_MM_QUAD_AUTOCANNON(Role.MACHINEGUN, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, -0.08D, 0.0D, 0.02D, 0.0D, 48.0D, 0.0D, 0.0D),
    FOUR_INCH_TWIN_DUAL_PURPOSE_GUN_CIC(Role.MACHINEGUN, 3.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, -0.10D, 2.0D, 0.04D, 0.0D, 65.0D, 0.0D, 0.0D),

    /**
     * Air radars set antiAir and leave heavy at zero, while surface radars leave antiAir at zero
     * and raise heavy and heavyAntiAir. The two sonars set antiSub to 24 and 32 instead.
     */
    AIR_RADAR_MK_I(Role.RADAR, 2.0D, 0.0D, 3.0D, 0.0D, 0.03D, 0.0D, -0.08D, 1.0D, 0.0D, 0.0D, 12.0D, 0.0D, 0.02D),
    AIR_RADAR_MK_II(Role.RADAR, 3.0D, 0.0D, 4.0D, 0.0D, 0.06D, 0.0D, -0.10D, 2.0D, 0.02D, 0.0D, 18.0D, 0.0D, 0.02D),
    ABYSSAL_AIR_RADAR(Role.RADAR, 4.0D, 0.0D, 6.0D, 0.0D, 0.10D, 0.0D, -0.12D, 2.0D, 0.03D, 0.0D, 24.0D, 0.0D, 0.04D),
    SURFACE_RADAR_MK_I(Role.RADAR, 2.0D, 3.0D, 3.0D, 4.0D, 0.03D, 0.0D, -0.08D, 1.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.02D),
    SURFACE_RADAR_MK_II(Role.RADAR, 3.0D, 4.0D, 4.0D, 5.0D, 0.06D, 0.0D, -0.10D, 2.0D, 0.02D, 0.0D, 0.0D, 0.0D, 0.02D),
    ABYSSAL_SURFACE_RADAR(Role.RADAR, 3.0D, 5.0D, 6.0D, 8.0D, 0.10D, 0.0D, -0.12D, 2.0D, 0.03D, 0.0D, 0.0D, 0.0D, 0.04D),
    ABYSSAL_SONAR(Role.RADAR, 0.0D, 6.0D, 0.0D, 6.0D, 0.03D, 0.0D, -0.06D, 1.0D, 0.02D, 0.0D, 0.0D, 24.0D, 0.03D),
    ABYSSAL_SONAR_MK_II(Role.RADAR, 0.0D, 9.0D, 0.0D, 9.0D, 0.06D, 0.0D, -0.08D, 1.0D, 0.04D, 0.0D, 0.0D, 32.0D, 0.04D),
    ABYSSAL_FCS_CIC(Role.RADAR, 4.0D, 6.0D, 8.0D, 10.0D, 0.12D, 0.0D, -0.12D, 3.0D, 0.06D, 0.0D, 24.0D, 24.0D, 0.08D),
    ABYSSAL_RECON_PLANE(Role.RECON, 1.0D, 1.0D, 1.0D, 1.0D, 0.03D, 0.02D, -0.10D, 3.5D, 0.03D, 0.0D, 8.0D, 4.0D, 0.08D),
    ABYSSAL_FLYING_FISH_RECON_PLANE(Role.RECON, 2.0D, 2.0D, 2.0D, 2.0D, 0.06D, 0.04D, -0.16D, 5.5D, 0.05D, 0.0D, 12.0D, 8.0D, 0.15D),

    /**
     * Turbines are the only entries with positive movement, rising by 0.04 per tier from 0.12 to
     * 0.28, with dodge at exactly half that value. Their grudge-supply bonus comes from
     * legacyGrudgeSupplyBonus, not from these arguments.
     */
    TURBINE(Role.TURBINE, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.12D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.06D),
    IMPROVED_TURBINE(Role.TURBINE, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.16D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.08D),
    ENHANCED_TURBINE(Role.TURBINE, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.20D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.10D),
    GEARED_TURBINE(Role.TURBINE, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.24D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.12D),
    NEW_GEARED_TURBINE(Role.TURBINE, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.28D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.14D),

    ARMOR_PLATE(Role.ARMOR, 0.0D, 0.0D, 0.0D, 0.0D, 0.12D, 0.0D, -0.16D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D),
    ANTI_TORPEDO_BULGE_SMALL(Role.ARMOR, 0.0D, 0.0D, 0.0D, 0.0D, 0.02D, 0.0D, -0.12D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.04D),
    ANTI_TORPEDO_BULGE_MEDIUM(Role.ARMOR, 0.0D, 0.0D, 0.0D, 0.0D, 0.03D, 0.0D, -0.14D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.06D),
    ANTI_TORPEDO_BULGE_ABYSSAL(Role.ARMOR, 0.0D, 0.0D, 0.0D, 0.0D, 0.16D, 0.0D, -0.22D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D),
    ANTI_TORPEDO_BULGE_LARGE(Role.ARMOR, 0.0D, 0.0D, 0.0D, 0.0D, 0.04D, 0.0D, -0.18D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.08D),
    ENHANCED_ARMOR_PLATE(Role.ARMOR, 0.0D, 0.0D, 0.0D, 0.0D, 0.20D, 0.0D, -0.28D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D),
    ABYSSAL_ARMOR_PLATE(Role.ARMOR, 0.0D, 0.0D, 0.0D, 0.0D, 0.24D, 0.0D, -0.35D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D),

    /**
     * Catapults carry the largest speed values, from 0.40 to 2.20, paired with a growing movement
     * penalty and range. Only the electromagnetic one also adds defense 0.10.
     */
    CATAPULT_FLYWHEEL(Role.CATAPULT, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.40D, -0.15D, 2.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D),
    CATAPULT_HYDRAULIC(Role.CATAPULT, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.80D, -0.22D, 4.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D),
    CATAPULT_COMPRESSED_AIR(Role.CATAPULT, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 1.20D, -0.30D, 6.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D),
    CATAPULT_ELECTROMAGNETIC(Role.CATAPULT, 0.0D, 0.0D, 0.0D, 0.0D, 0.10D, 2.20D, -0.40D, 8.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D),

    TRANSPORT_DRUM(Role.DRUM, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, -0.25D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D),
    FUEL_DRUM(Role.DRUM, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, -0.25D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D),
    EMPTY_DRUM(Role.DRUM, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, -0.25D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D),
    COMPASS_EQUIPMENT(Role.COMPASS, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, -0.01D, 2.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D),
    FLARE(Role.FLARE, 1.0D, 0.0D, 2.0D, 0.0D, 0.0D, 0.0D, -0.02D, 2.0D, 0.04D, 0.0D, 0.0D, 5.0D, 0.0D),
    /**
     * SEARCHLIGHT has negative defense -0.06 and dodge -0.10 alongside its antiSub 10 and range 2.
     */
    SEARCHLIGHT(Role.SEARCHLIGHT, 0.0D, 0.0D, 0.0D, 0.0D, -0.06D, 0.0D, -0.02D, 2.0D, 0.06D, 0.0D, 0.0D, 10.0D, -0.10D),

    /**
     * The three armor-piercing shells are the only entries with a nonzero accuracy argument (0.02,
     * 0.04, 0.06), matching their multiple-hit values from legacyMultipleHit.
     */
    TYPE_91_ARMOR_PIERCING_SHELL(Role.AMMO, 6.0D, 0.0D, 6.0D, 0.0D, 0.0D, 0.0D, -0.02D, 2.0D, 0.03D, 0.02D, 0.0D, 0.0D, 0.0D),
    ANTI_AIR_AMMUNITION(Role.AMMO, 2.0D, 0.0D, 2.0D, 0.0D, 0.0D, 0.0D, -0.02D, 4.0D, 0.0D, 0.0D, 20.0D, 0.0D, 0.0D),
    TYPE_1_ARMOR_PIERCING_SHELL(Role.AMMO, 8.0D, 0.0D, 8.0D, 0.0D, 0.0D, 0.0D, -0.04D, 2.0D, 0.06D, 0.04D, 0.0D, 0.0D, 0.0D),
    TYPE_3_INCENDIARY_SHELL(Role.AMMO, 4.0D, 0.0D, 4.0D, 0.0D, 0.0D, 0.0D, -0.04D, 4.0D, 0.0D, 0.0D, 60.0D, 0.0D, 0.0D),
    DEPLETED_URANIUM_SHELL(Role.AMMO, 12.0D, 0.0D, 12.0D, 0.0D, 0.0D, 0.0D, -0.06D, 3.0D, 0.09D, 0.06D, 0.0D, 0.0D, 0.0D),
    /**
     * These three entries take negative speed and range -2; EMPTY_AMMUNITION gets no attack stat
     * in return, while the others get heavy and heavyAntiAir 8 or 16.
     */
    GRUDGE_SHELL_AMMUNITION(Role.AMMO, 0.0D, 8.0D, 0.0D, 8.0D, 0.0D, -0.2D, -0.06D, -2.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D),
    ANTI_GROUND_AMMUNITION(Role.AMMO, 2.0D, 0.0D, 2.0D, 0.0D, 0.0D, -0.1D, -0.02D, 2.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D),
    EMPTY_AMMUNITION(Role.AMMO, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, -0.2D, -0.01D, -2.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D),
    CLUSTER_AMMUNITION(Role.AMMO, 0.0D, 16.0D, 0.0D, 16.0D, 0.0D, -0.3D, -0.01D, -2.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);

    private final Role role;
    /**
     * Built once per constant when the enum is initialised; stats() returns this same instance on
     * every call.
     */
    private final EquipmentStats stats;

    LegacySupportEquipment(final Role role, final double light, final double heavy, final double lightAntiAir,
            final double heavyAntiAir, final double defense, final double speed, final double movement,
            final double range, final double critical, final double accuracy, final double antiAir,
            final double antiSub, final double dodge) {
        this.role = role;
        // The bonus helpers match on the constant's name string, so renaming a constant without
        // updating their cases drops its bonus to zero.
        final double[] multi = legacyMultipleHit(this.name());
        // The first EquipmentStats argument is always 0.0 here, and the positional inputs are
        // reordered into the EquipmentStats parameter order. For TYPE_91_ARMOR_PIERCING_SHELL this
        // yields multiple-hit 0.02 and 0.02, ammo supply 0.10 and grudge supply 0.0.
        this.stats = new EquipmentStats(0.0D, light, range, defense, accuracy, dodge, antiAir, heavy, lightAntiAir,
                heavyAntiAir, antiSub, speed, movement, critical, multi[0], multi[1], legacyAmmoSupplyBonus(this.name()),
                legacyGrudgeSupplyBonus(this.name()));
    }

    public Role role() {
        return this.role;
    }

    public EquipmentStats stats() {
        return this.stats;
    }

    /**
     * Unlisted constants, including every turbine, armor, catapult and drum, get 0.0.
     * ABYSSAL_FCS_CIC returns the highest value, 0.18.
     */
    public double missReduction() {
        return switch (this) {
            case AIR_RADAR_MK_I, SURFACE_RADAR_MK_I, ABYSSAL_SONAR, COMPASS_EQUIPMENT, FLARE -> 0.05D;
            case AIR_RADAR_MK_II, SURFACE_RADAR_MK_II, ABYSSAL_SONAR_MK_II, ABYSSAL_RECON_PLANE,
                    SEARCHLIGHT, TYPE_3_INCENDIARY_SHELL -> 0.10D;
            case ABYSSAL_AIR_RADAR, ABYSSAL_SURFACE_RADAR, ABYSSAL_FLYING_FISH_RECON_PLANE -> 0.15D;
            case ABYSSAL_FCS_CIC -> 0.18D;
            case TYPE_91_ARMOR_PIERCING_SHELL -> 0.02D;
            case TYPE_1_ARMOR_PIERCING_SHELL -> 0.04D;
            case FOUR_INCH_TWIN_DUAL_PURPOSE_GUN_CIC,
                    ANTI_AIR_AMMUNITION,
                    DEPLETED_URANIUM_SHELL -> 0.06D;
            default -> 0.0D;
        };
    }

    /**
     * Locale.ROOT keeps the lowercase mapping identical under every default locale, so FLARE
     * always becomes "flare".
     */
    public String id() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns a fresh two-element array whose entries the constructor passes as two separate
     * EquipmentStats values. Only the three armor-piercing shells get nonzero values, equal in
     * both slots.
     */
    private static double[] legacyMultipleHit(final String id) {
        return switch (id) {
            case "TYPE_91_ARMOR_PIERCING_SHELL" -> new double[] { 0.02D, 0.02D };
            case "TYPE_1_ARMOR_PIERCING_SHELL" -> new double[] { 0.04D, 0.04D };
            case "DEPLETED_URANIUM_SHELL" -> new double[] { 0.06D, 0.06D };
            default -> new double[] { 0.0D, 0.0D };
        };
    }

    /**
     * Only ammunition names are matched, giving 0.10 to 0.20; every other name yields 0.0.
     */
    private static double legacyAmmoSupplyBonus(final String id) {
        return switch (id) {
            case "TYPE_91_ARMOR_PIERCING_SHELL", "ANTI_AIR_AMMUNITION" -> 0.10D;
            case "TYPE_1_ARMOR_PIERCING_SHELL", "TYPE_3_INCENDIARY_SHELL" -> 0.15D;
            case "DEPLETED_URANIUM_SHELL" -> 0.20D;
            default -> 0.0D;
        };
    }

    /**
     * Grows by 0.10 per turbine tier, from 0.20 to 0.60. CATAPULT_ELECTROMAGNETIC is the only
     * non-turbine with a grudge bonus.
     */
    private static double legacyGrudgeSupplyBonus(final String id) {
        return switch (id) {
            case "TURBINE" -> 0.20D;
            case "IMPROVED_TURBINE" -> 0.30D;
            case "ENHANCED_TURBINE" -> 0.40D;
            case "GEARED_TURBINE" -> 0.50D;
            case "NEW_GEARED_TURBINE" -> 0.60D;
            case "CATAPULT_ELECTROMAGNETIC" -> 0.25D;
            default -> 0.0D;
        };
    }

    /**
     * Groups constants by equipment kind; COMPASS, FLARE and SEARCHLIGHT each hold a single
     * constant.
     */
    public enum Role {
        MACHINEGUN,
        RADAR,
        RECON,
        TURBINE,
        ARMOR,
        CATAPULT,
        DRUM,
        COMPASS,
        FLARE,
        SEARCHLIGHT,
        AMMO
    }
}
