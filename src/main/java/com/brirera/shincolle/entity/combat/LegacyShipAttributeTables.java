package com.brirera.shincolle.entity.combat;

import com.brirera.shincolle.entity.state.ShipMorale;
import com.brirera.shincolle.player.FleetFormationModifiers;

/**
 * Morale and formation terms for ShipAttributeSnapshot.assemble. Both start from their neutral
 * snapshot and set the four attack multipliers (indexes 1 to 4); every other term stays neutral.
 */
public final class LegacyShipAttributeTables {
    private LegacyShipAttributeTables() {}

    /** Example: morale 4500 is HAPPY, so each attack is multiplied by 1.10. */
    public static ShipAttributeSnapshot morale(int morale) {
        return withAttacks(ShipAttributeSnapshot.NEUTRAL_MORALE, ShipMorale.attackMultiplier(morale));
    }

    /** Example: line ahead (1), slot 0 doubles each attack. Unknown formations or slots give 1. */
    public static ShipAttributeSnapshot formation(int formation, int slot) {
        return withAttacks(ShipAttributeSnapshot.NEUTRAL_FORMATION,
                FleetFormationModifiers.attackMultiplier(formation, slot));
    }

    private static ShipAttributeSnapshot withAttacks(ShipAttributeSnapshot neutral, double multiplier) {
        double[] values = neutral.values();
        for (int i = 1; i <= 4; i++) values[i] = multiplier;
        return ShipAttributeSnapshot.fromValues(values);
    }
}
