// Stand-in for the game API: the registered layer definitions, baked on request.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    /** The game's own layers: their part trees (the geometry is art, left blank). */
    public EntityModelSet() {
        // Only these two layers are registered, so bakeLayer throws for any other, while the
        // game's set holds every built-in layer.
        register(ModelLayers.VILLAGER, humanoid("head", "body", "arms", "right_leg", "left_leg"));
        register(ModelLayers.PILLAGER, humanoid("head", "body", "arms", "right_leg", "left_leg", "right_arm", "left_arm"));
    }

    private static LayerDefinition humanoid(String... parts) {
        MeshDefinition mesh = new MeshDefinition();
        for (String part : parts) {
            PartDefinition definition = mesh.getRoot().addOrReplaceChild(part, CubeListBuilder.create(), PartPose.ZERO);
            if (part.equals("head")) definition.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        }
        return LayerDefinition.create(mesh, 64, 64);
    }

    public void register(ModelLayerLocation location, LayerDefinition definition) { roots.put(location, definition); }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + location);
        return definition.bakeRoot();
    }
}
