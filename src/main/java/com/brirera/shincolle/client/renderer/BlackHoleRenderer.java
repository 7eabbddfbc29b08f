package com.brirera.shincolle.client.renderer;

import com.brirera.shincolle.entity.BlackHoleEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.NoopRenderer;

/** The black hole has no model: its visual is the beam particle the entity spawns. */
public final class BlackHoleRenderer extends NoopRenderer<BlackHoleEntity> {
    public BlackHoleRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
