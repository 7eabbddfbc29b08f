package com.brirera.shincolle.client.legacy;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Entity;

/**
 * Wrapper {@link EntityModel} holding a bound legacy {@link ModelBase}, so a modern
 * renderer can carry a legacy model.
 */
@Environment(EnvType.CLIENT)
public class LegacyEntityModel<T extends Entity> extends EntityModel<T> {

    public ModelBase legacy;

    /**
     * Poses nothing and draws nothing itself — the real geometry comes from {@link #legacy},
     * which stays null until something assigns it.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
    }
}
