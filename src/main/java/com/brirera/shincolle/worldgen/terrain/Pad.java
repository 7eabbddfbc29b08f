package com.brirera.shincolle.worldgen.terrain;

/**
 * Axis-aligned brush with half-extents hx and hz and corner radius round. round = ELLIPSE switches
 * to the ellipse shape.
 */
public record Pad(double cx, double cz, double hx, double hz, double round,
                   int floor, double blend, int mode) {
    public static final int FLAT = 0;   // dig AND fill to floor
    public static final int BASIN = 1;  // dig, never fill up
    public static final int FILL = 2;   // fill to floor, never dig
    public static final double ELLIPSE = 1.0e6;

    public static Pad rect(double cx, double cz, double hx, double hz, double round, int floor, double blend, int mode) {
        // The corner radius is capped at the smaller half-extent. Example: hx 10, hz 4, round 6
        // gives 4.
        return new Pad(cx, cz, hx, hz, Math.min(round, Math.min(hx, hz)), floor, blend, mode);
    }

    /** hx/hz are the semi-axes rx/rz */
    public static Pad ellipse(double cx, double cz, double rx, double rz, int floor, double blend, int mode) {
        return new Pad(cx, cz, rx, rz, ELLIPSE, floor, blend, mode);
    }

    /** ≤ 0 inside, > 0 outside: signed distance to the rounded box or ellipse */
    public double distance(double x, double z) {
        // Normalised radius scaled by the shorter semi-axis, exact only for a circle. Example: rx
        // 10, rz 5, point 20 east gives k = 2 and returns 5.
        if (round >= ELLIPSE) {
            double a = (x - cx) / hx, b = (z - cz) / hz;
            double k = Math.sqrt(a * a + b * b);
            return (k - 1) * Math.min(hx, hz);
        }
        double qx = Math.abs(x - cx) - (hx - round);
        double qz = Math.abs(z - cz) - (hz - round);
        return Math.hypot(Math.max(qx, 0), Math.max(qz, 0))
                + Math.min(Math.max(qx, qz), 0) - round;
    }

    /** 1 on the pad, smoothstep to 0 across the blend ring */
    public double weight(double x, double z) {
        double d = distance(x, z);
        if (d <= 0) return 1;
        if (d >= blend) return 0;
        // Reached only when 0 < d < blend, so there is no division by zero. Example: d = blend/2
        // gives t = 0.5 and weight 0.5.
        double t = 1 - d / blend;
        return t * t * (3 - 2 * t);
    }

    public double reach() {
        // Square bound, with a 2-block margin, used to cull pads per chunk.
        if (round >= ELLIPSE) return Math.max(hx, hz) * (1 + blend / Math.min(hx, hz)) + 2;
        return Math.max(hx, hz) + blend + 2;
    }
}
