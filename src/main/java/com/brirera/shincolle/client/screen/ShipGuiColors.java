/*
 * Colour helpers for packed 0xRRGGBB integers: one grades a level against its limit and one dims a
 * colour.
 */
package com.brirera.shincolle.client.screen;

public final class ShipGuiColors {
    private ShipGuiColors() {}

    public static int bonus(int level, int limit) {
        // A ratio of 0 gives white, 0.5 gives yellow and 1 or more gives red. Level 3 of 4 gives
        // 0xff7f00.
        float flv = level / (float) Math.max(1, limit) - 0.5F;
        if (flv >= 0.5F)
            return 0x00ff0000;
        if (flv >= 0.0F)
            return ((int) (255.0F * (1.0F - flv * 2.0F))) * 256 + 0x00ff0000;
        return ((int) (255.0F * (1.0F - (flv + 0.5F) * 2.0F))) + 0x00ffff00;
    }// End bonus

    public static int darker(int color, float scale) {
        float b = (color & 255) * scale;
        color >>= 8;
        float g = (color & 255) * scale;
        color >>= 8;
        float r = (color & 255) * scale;
        // Alpha bits are dropped.
        return (((int) r) << 16) + (((int) g) << 8) + (int) b;
    }// End darker
}
