// Stand-in for the game API: math helpers.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = PI / 2;
    public static final float TWO_PI = PI * 2;
    public static final float DEG_TO_RAD = PI / 180;
    public static final float RAD_TO_DEG = 180 / PI;
    public static final float EPSILON = 1.0E-5F;
    public static final float SQRT_OF_TWO = (float) Math.sqrt(2);

    private Mth() {}

    public static float sin(float v) { return (float) Math.sin(v); }

    public static float cos(float v) { return (float) Math.cos(v); }

    public static float sin(double v) { return (float) Math.sin(v); }

    public static float cos(double v) { return (float) Math.cos(v); }

    public static float sqrt(float v) { return (float) Math.sqrt(v); }

    public static int floor(float v) { return (int) Math.floor(v); }

    public static int floor(double v) { return (int) Math.floor(v); }

    public static int ceil(float v) { return (int) Math.ceil(v); }

    public static int ceil(double v) { return (int) Math.ceil(v); }

    public static float abs(float v) { return Math.abs(v); }

    public static int abs(int v) { return Math.abs(v); }

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }

    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static double clampedLerp(double a, double b, double t) { return t < 0 ? a : t > 1 ? b : lerp(t, a, b); }

    public static float clampedLerp(float a, float b, float t) { return t < 0 ? a : t > 1 ? b : lerp(t, a, b); }

    public static int floorDiv(int a, int b) { return Math.floorDiv(a, b); }

    public static int floorMod(int a, int b) { return Math.floorMod(a, b); }

    public static int wrapDegrees(int v) {
        int r = v % 360;
        if (r >= 180) r -= 360;
        if (r < -180) r += 360;
        return r;
    }

    public static float wrapDegrees(float v) {
        float r = v % 360;
        if (r >= 180) r -= 360;
        if (r < -180) r += 360;
        return r;
    }

    public static double wrapDegrees(double v) {
        double r = v % 360;
        if (r >= 180) r -= 360;
        if (r < -180) r += 360;
        return r;
    }

    public static float degreesDifference(float a, float b) { return wrapDegrees(b - a); }

    public static float rotateIfNecessary(float rot, float target, float max) {
        float d = degreesDifference(rot, target);
        float c = clamp(d, -max, max);
        return target - c;
    }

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

    public static float atan(double v) { return (float) Math.atan(v); }

    public static int sign(double v) { return v == 0 ? 0 : v > 0 ? 1 : -1; }

    public static float square(float v) { return v * v; }

    public static double square(double v) { return v * v; }

    public static int square(int v) { return v * v; }

    public static double length(double x, double y) { return Math.sqrt(x * x + y * y); }

    public static double length(double x, double y, double z) { return Math.sqrt(x * x + y * y + z * z); }

    public static double lengthSquared(double x, double y) { return x * x + y * y; }

    public static double lengthSquared(double x, double y, double z) { return x * x + y * y + z * z; }

    public static int nextInt(RandomSource r, int min, int max) { return min >= max ? min : r.nextInt(max - min + 1) + min; }

    public static float nextFloat(RandomSource r, float min, float max) { return min >= max ? min : r.nextFloat() * (max - min) + min; }

    public static double nextDouble(RandomSource r, double min, double max) { return min >= max ? min : r.nextDouble() * (max - min) + min; }

    public static int hsvToRgb(float h, float s, float v) {
        int rgb = java.awt.Color.HSBtoRGB(h, s, v);
        return rgb & 0xFFFFFF;
    }

    public static int color(float r, float g, float b) { return ((int) (r * 255) & 255) << 16 | ((int) (g * 255) & 255) << 8 | (int) (b * 255) & 255; }

    public static long getSeed(int x, int y, int z) {
        long l = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y;
        l = l * l * 42317861L + l * 11L;
        return l >> 16;
    }
}
