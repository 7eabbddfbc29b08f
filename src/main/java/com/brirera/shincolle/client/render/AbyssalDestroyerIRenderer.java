package com.brirera.shincolle.client.render;

import com.brirera.shincolle.client.model.AbyssalDestroyerIModel;
import com.brirera.shincolle.entity.AbyssalDestroyerIEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/** Renders the Destroyer I body model with its texture. */
public final class AbyssalDestroyerIRenderer
        extends MobRenderer<AbyssalDestroyerIEntity, AbyssalDestroyerIModel> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "shincolle", "textures/entity/entitydestroyeri.png");

    public AbyssalDestroyerIRenderer(EntityRendererProvider.Context context) {
        super(context, new AbyssalDestroyerIModel(context.bakeLayer(AbyssalDestroyerIModel.LAYER)), 0.55F);
    }

    @Override
    protected float getFlipDegrees(AbyssalDestroyerIEntity entity) {
        // Returning zero disables the sideways tip-over that living entity renderers normally
        // apply while a mob is dying.
        return 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(AbyssalDestroyerIEntity entity) {
        return TEXTURE;
    }
}
