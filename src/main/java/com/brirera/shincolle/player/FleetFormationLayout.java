/*
 * Turns a formation number and a slot into a horizontal world offset from the fleet centre.
 * localOffset gives each slot a forward and right position relative to the ship's facing.
 * Direction snaps the facing vector to the nearest of the four axis directions, and offset
 * combines the two into x and z. Formation NONE, unknown formations and out-of-range slots yield
 * Vec3.ZERO.
 */
package com.brirera.shincolle.player;

import net.minecraft.world.phys.Vec3;

/**
 * Formation offsets for physical ship entities.
 * Offsets are relative to the admiral/fleet centre and are transformed into
 * the admiral's horizontal facing.
 */
public final class FleetFormationLayout {
    public static final int NONE = 0;
    public static final int LINE_AHEAD = 1;
    public static final int DOUBLE_LINE = 2;
    public static final int DIAMOND = 3;
    public static final int ECHELON = 4;
    public static final int LINE_ABREAST = 5;

    private FleetFormationLayout() {}

    public static Vec3 offset(int formation, int slot, double facingX, double facingZ) {
        if (slot < 0 || slot >= AdmiralFleetRoster.SLOTS_PER_FLEET
                || formation < LINE_AHEAD || formation > LINE_ABREAST) return Vec3.ZERO;
        // A facing of (0,0) and ties where |x| equals |z| take the Z branch, so they are treated
        // as facing +Z, or -Z when z is negative.
        Direction d = Direction.from(facingX, facingZ);
        SlotOffset local = localOffset(formation, slot);
        // Example: LINE_AHEAD slot 2 facing (0,1) has local (-6,0), which gives x = 0 and z = -6,
        // six units behind the centre.
        double x = d.forwardX * local.forward + d.rightX * local.right;
        double z = d.forwardZ * local.forward + d.rightZ * local.right;
        return new Vec3(x, 0.0D, z);
    }

    private record SlotOffset(double forward, double right) {
        private static final SlotOffset ZERO = new SlotOffset(0, 0);
    }

    private static SlotOffset localOffset(int formation, int slot) {
        return switch (formation) {
            // Slot 0 sits at the centre in every formation, and each later slot here trails three
            // more units.
            case LINE_AHEAD -> new SlotOffset(-3.0D * slot, 0.0D);
            case DOUBLE_LINE -> switch (slot) {
                case 1 -> new SlotOffset(0.0D, 3.0D);
                case 2 -> new SlotOffset(3.0D, 0.0D);
                case 3 -> new SlotOffset(3.0D, 3.0D);
                case 4 -> new SlotOffset(-3.0D, 0.0D);
                case 5 -> new SlotOffset(-3.0D, 3.0D);
                default -> SlotOffset.ZERO;
            };
            case DIAMOND -> switch (slot) {
                case 1 -> new SlotOffset(5.0D, 0.0D);
                case 2 -> new SlotOffset(1.0D, -4.0D);
                case 3 -> new SlotOffset(1.0D, 4.0D);
                case 4 -> new SlotOffset(-3.0D, 0.0D);
                case 5 -> new SlotOffset(2.0D, 0.0D);
                default -> SlotOffset.ZERO;
            };
            // Each slot steps two units back and two to the left, so slot 3 sits at (-6,-6).
            case ECHELON -> new SlotOffset(-2.0D * slot, -2.0D * slot);
            case LINE_ABREAST -> switch (slot) {
                case 1 -> new SlotOffset(0.0D, 3.0D);
                case 2 -> new SlotOffset(0.0D, -3.0D);
                case 3 -> new SlotOffset(0.0D, 6.0D);
                case 4 -> new SlotOffset(0.0D, -6.0D);
                case 5 -> new SlotOffset(0.0D, 9.0D);
                default -> SlotOffset.ZERO;
            };
            default -> SlotOffset.ZERO;
        };
    }

    private record Direction(double forwardX, double forwardZ, double rightX, double rightZ) {
        private static Direction from(double x, double z) {
            if (Math.abs(x) > Math.abs(z)) {
                double sign = x >= 0.0D ? 1.0D : -1.0D;
                // Right is forward turned a quarter turn: facing +X gives right +Z, and facing +Z
                // gives right -X.
                return new Direction(sign, 0.0D, 0.0D, sign);
            }
            double sign = z >= 0.0D ? 1.0D : -1.0D;
            return new Direction(0.0D, sign, -sign, 0.0D);
        }
    }
}
