package com.brirera.shincolle.client.legacy;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;

/**
 * Extracted render state for all legacy ports. Extends the vanilla living state
 * carrier; renderers read their fields directly.
 */
@Environment(EnvType.CLIENT)
public class LegacyRenderState extends LivingEntityRenderState {

    /** Live entity reference, captured at extraction. */
    public Entity entity;
    /**
     * Partial tick of the extraction. The body pass uses it for swing, death flip and scale.
     */
    public float partialTick;
    /** Entity yaw interpolated at the partial tick. */
    public float entityYaw;
    /** Vanilla {@link OverlayTexture} packed coords (white-flash progress + hurt/death tint). */
    public int overlay = OverlayTexture.NO_OVERLAY;
}
