/*
 * Draws any typed combat projectile as an arrow-shaped quad set textured with the shared
 * ammunition sprite.
 */
package com.brirera.shincolle.client.render;

import com.brirera.shincolle.entity.projectile.TypedCombatProjectileEntity;

import net.minecraft.client.renderer.entity.ArrowRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Renders combat projectiles using the generic ammunition texture. */
public final class CombatProjectileRenderer<T extends TypedCombatProjectileEntity> extends ArrowRenderer<T> {
    /**
     * The same texture serves every projectile subtype, because getTextureLocation ignores the
     * entity.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "shincolle", "textures/item/ammo.png");

    public CombatProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return TEXTURE;
    }
}
