// Stand-in for the Fabric API: the renderer an entity type is drawn with (built with the client's renderers).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRendererRegistry {
    private EntityRendererRegistry() {}

    public static <E extends Entity> void register(EntityType<? extends E> entityType, EntityRendererProvider<E> factory) {
        EntityRenderers.register(entityType, factory);
    }
}
