// Stand-in for the game API: the names of the game's own model layers (the model set holds their part trees).
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayers {
    public static final ModelLayerLocation PILLAGER = new ModelLayerLocation(ResourceLocation.withDefaultNamespace("pillager"), "main");
    public static final ModelLayerLocation VILLAGER = new ModelLayerLocation(ResourceLocation.withDefaultNamespace("villager"), "main");

    private ModelLayers() {}
}
