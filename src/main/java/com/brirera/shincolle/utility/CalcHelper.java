package com.brirera.shincolle.utility;

/**
 * Small calculations shared by the legacy code.
 */
public final class CalcHelper {
    private CalcHelper() {}

    /** Seconds as hh:mm:ss. */
    public static String getTimeFormated(int secs) {
        return String.format("%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
    }

    /** Rotates the offset (x, z) by rad around Y and scales it; [0] is the new z, [1] the new x. */
    public static float[] rotateXZByAxis(float x, float z, float rad, float scale) {
        float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
        return new float[] {(x * sin + z * cos) * scale, (x * cos - z * sin) * scale};
    }
}
