package com.brirera.shincolle.client.legacy;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Legacy lightmap call: sets the light of the open {@link LegacyRender} session. */
@Environment(EnvType.CLIENT)
public final class OpenGlHelper {

    private OpenGlHelper() {}

    /** (240, 240) gives full bright 0xF000F0; the unit is always the lightmap. */
    public static void setLightmapTextureCoords(int unit, float u, float v) {
        LegacyRender.lightOverride = ((int) v << 16) | (int) u;
    }
}
