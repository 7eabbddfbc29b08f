package com.brirera.shincolle.client.legacy;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Legacy vertex buffer handed to {@link LegacyParticle#renderParticle}; particles draw through {@link LegacyRender}. */
@Environment(EnvType.CLIENT)
public final class BufferBuilder {
}
