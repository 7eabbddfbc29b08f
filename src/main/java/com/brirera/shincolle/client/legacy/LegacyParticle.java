package com.brirera.shincolle.client.legacy;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.entity.Entity;

/** Legacy particle ticked and drawn by {@link LegacyParticles}. */
@Environment(EnvType.CLIENT)
public abstract class LegacyParticle {

    /** Camera position, set by {@link LegacyParticles} before each draw. */
    public static double interpPosX, interpPosY, interpPosZ;

    public boolean isExpired;

    public abstract void onUpdate();

    public abstract void renderParticle(BufferBuilder buffer, Entity view, float partialTicks,
                                        float rotX, float rotXZ, float rotZ, float rotYZ, float rotXY);
}
