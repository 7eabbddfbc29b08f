// Stand-in for the game API: packed ARGB colour helpers.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {}

    public static int alpha(int c) { return c >>> 24; }

    public static int red(int c) { return c >> 16 & 255; }

    public static int green(int c) { return c >> 8 & 255; }

    public static int blue(int c) { return c & 255; }

    /**
     * Unlike the game's version, no channel is masked to 0-255 before shifting.
     */
    public static int color(int a, int r, int g, int b) { return a << 24 | r << 16 | g << 8 | b; }

    public static int colorFromFloat(float a, float r, float g, float b) { return color(as8(a), as8(r), as8(g), as8(b)); }

    public static int as8(float v) { return Mth.floor(v * 255.0F); }

    public static int toABGR(int c) { return c & 0xFF00FF00 | (c & 0xFF0000) >> 16 | (c & 255) << 16; }
}
