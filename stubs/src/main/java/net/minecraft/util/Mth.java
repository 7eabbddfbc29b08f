// Stand-in for the game API: math helpers.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float DEG_TO_RAD = PI / 180;
    public static final float RAD_TO_DEG = 180 / PI;
    public static final float SQRT_OF_TWO = (float) Math.sqrt(2);

    private Mth() {}

    /**
     * Here sin and cos call Math directly, unlike the game, which reads a precomputed sine table,
     * so values can differ slightly.
     */
    public static float sin(float v) { return (float) Math.sin(v); }

    public static float cos(float v) { return (float) Math.cos(v); }

    public static float sin(double v) { return (float) Math.sin(v); }

    public static float cos(double v) { return (float) Math.cos(v); }

    public static float sqrt(float v) { return (float) Math.sqrt(v); }

    public static int floor(float v) { return (int) Math.floor(v); }

    public static int floor(double v) { return (int) Math.floor(v); }

    public static int ceil(double v) { return (int) Math.ceil(v); }

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }

    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static float wrapDegrees(float v) {
        float r = v % 360;
        if (r >= 180) r -= 360;
        if (r < -180) r += 360;
        return r;
    }

    public static float degreesDifference(float a, float b) { return wrapDegrees(b - a); }

    public static float approach(float v, float target, float step) { return v < target ? Math.min(v + step, target) : Math.max(v - step, target); }

    public static float approachDegrees(float v, float target, float step) { return approach(v, v + degreesDifference(v, target), step); }

    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }

    public static float lerp(float t, float a, float b) { return a + t * (b - a); }

    public static double lerp(double t, double a, double b) { return a + t * (b - a); }

    public static double inverseLerp(double v, double a, double b) { return (v - a) / (b - a); }

    public static float inverseLerp(float v, float a, float b) { return (v - a) / (b - a); }

    public static double map(double v, double a, double b, double c, double d) { return lerp(inverseLerp(v, a, b), c, d); }

    public static float map(float v, float a, float b, float c, float d) { return lerp(inverseLerp(v, a, b), c, d); }

    public static double atan2(double y, double x) { return Math.atan2(y, x); }

    public static int nextInt(RandomSource r, int min, int max) { return min >= max ? min : r.nextInt(max - min + 1) + min; }

    public static float nextFloat(RandomSource r, float min, float max) { return min >= max ? min : r.nextFloat() * (max - min) + min; }
}
