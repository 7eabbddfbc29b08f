/*
 * Renders Rensouhou entities and any subclass through the generic type, using one model, one
 * texture and a shadow radius of 0.5.
 */
package com.brirera.shincolle.client.render;

import com.brirera.shincolle.client.model.RensouhouModel;
import com.brirera.shincolle.entity.projectile.RensouhouEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/** Renders Rensouhou with its model and texture. */
public final class RensouhouRenderer<T extends RensouhouEntity>
        extends MobRenderer<T, RensouhouModel<T>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "shincolle", "textures/entity/entityrensouhou.png");

    public RensouhouRenderer(EntityRendererProvider.Context context) {
        super(context, new RensouhouModel<>(context.bakeLayer(RensouhouModel.LAYER)), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) { return TEXTURE; }
}
