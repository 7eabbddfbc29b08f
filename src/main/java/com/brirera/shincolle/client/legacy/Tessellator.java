/*
 * Shares one instance whose getBuffer always returns the same BufferBuilder, so every caller draws
 * into one buffer object.
 */
package com.brirera.shincolle.client.legacy;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Legacy tessellator: one shared {@link BufferBuilder}. */
@Environment(EnvType.CLIENT)
public final class Tessellator {

    private static final Tessellator INSTANCE = new Tessellator();
    private final BufferBuilder buffer = new BufferBuilder();

    private Tessellator() {}

    public static Tessellator getInstance() {
        return INSTANCE;
    }

    public BufferBuilder getBuffer() {
        return buffer;
    }
}
