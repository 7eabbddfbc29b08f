/*
 * Renders the beam projectile with the inherited entity renderer, which draws no model. The class
 * only supplies the mod's ammo texture as its texture location.
 */
package com.brirera.shincolle.client.render;

import com.brirera.shincolle.entity.projectile.TatsutaBeamEntity;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class TatsutaBeamRenderer extends EntityRenderer<TatsutaBeamEntity> {
    public TatsutaBeamRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public ResourceLocation getTextureLocation(TatsutaBeamEntity entity) {
        // A new location is built on each call instead of being held in a constant.
        return ResourceLocation.fromNamespaceAndPath("shincolle", "textures/item/ammo.png");
    }
}
