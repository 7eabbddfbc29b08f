// Stand-in for the game API (newer shape): the vanilla render types, made by name (drawing does nothing).
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public final class RenderTypes {
    private RenderTypes() {}

    /** One type per name and texture, as the game keeps them. */
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();

    private static RenderType entity(String name, ResourceLocation texture) {
        return TYPES.computeIfAbsent(name + " " + texture, k -> new RenderType(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture));
    }

    public static RenderType entityCutout(ResourceLocation texture) { return entity("entity_cutout", texture); }

    public static RenderType entityCutoutCull(ResourceLocation texture) { return entity("entity_cutout_cull", texture); }

    public static RenderType entityTranslucent(ResourceLocation texture) { return entity("entity_translucent", texture); }

    public static RenderType entityTranslucentCull(ResourceLocation texture) { return entity("entity_translucent_cull", texture); }

    public static RenderType eyes(ResourceLocation texture) { return entity("eyes", texture); }

    /**
     * This stub builds text with the entity vertex format, while the game's text type draws with
     * position, color, texture and lightmap.
     */
    public static RenderType text(ResourceLocation texture) { return entity("text", texture); }

    /**
     * A new type is built on every call here, where the game returns one shared lightning type.
     */
    public static RenderType lightning() { return new RenderType("lightning", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, null); }
}
