package com.brirera.shincolle.player;

/**
 * Formation modifiers for player-command attacks.
 * Rows are formations, columns are fleet slots.
 */
public final class FleetFormationModifiers {
    /**
     * Row index is the FleetFormationLayout constant (NONE = 0 .. LINE_ABREAST = 5); column index
     * is the slot.
     */
    private static final double[][] ATTACK_MULTIPLIERS = {
        {1.00, 1.00, 1.00, 1.00, 1.00, 1.00}, // none
        {2.00, 1.75, 1.55, 1.40, 1.30, 1.25}, // line ahead
        {1.40, 1.40, 1.50, 1.50, 1.30, 1.30}, // double line
        {0.60, 1.00, 1.00, 1.00, 1.00, 0.60}, // diamond
        {1.20, 1.10, 1.00, 1.00, 0.90, 0.80}, // echelon
        {0.90, 0.90, 0.90, 0.90, 1.00, 1.00} // line abreast
    };

    private FleetFormationModifiers() {}

    public static double attackMultiplier(int formation, int slot) {
        // Out-of-range formation or slot gives the neutral 1.0.
        return formation >= 0
                && formation <= 5
                && slot >= 0 && slot < AdmiralFleetRoster.SLOTS_PER_FLEET
                ? ATTACK_MULTIPLIERS[formation][slot] : 1.0D;
    }
}
