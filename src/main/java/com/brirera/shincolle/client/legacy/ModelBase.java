/*
 * Holds the per-model state that legacy parts and renderers read, with three pose hooks that do
 * nothing by default, so a subclass overrides only the hooks it needs.
 */
package com.brirera.shincolle.client.legacy;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Legacy model: texture size, the swing/riding/child state the renderer sets, and the pose hooks. */
@Environment(EnvType.CLIENT)
public abstract class ModelBase {

    public float swingProgress;
    public boolean isRiding;
    public boolean isChild = true;
    /**
     * ModelRenderer.drawBox divides texel coordinates by this width and the height below to get
     * 0..1 UVs; a 64x32 texture maps texel (32, 16) to (0.5, 0.5).
     */
    public int textureWidth = 64;
    public int textureHeight = 32;

    public void render(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                       float netHeadYaw, float headPitch, float scale) {
    }

    public void setRotationAngles(float limbSwing, float limbSwingAmount, float ageInTicks,
                                  float netHeadYaw, float headPitch, float scale, Entity entity) {
    }

    public void setLivingAnimations(LivingEntity entity, float limbSwing, float limbSwingAmount,
                                    float partialTick) {
    }
}
