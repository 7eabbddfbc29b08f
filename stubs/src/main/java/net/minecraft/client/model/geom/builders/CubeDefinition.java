// Stand-in for the game API: one box of a part definition, held as data.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public record CubeDefinition(String comment, int texU, int texV, float originX, float originY, float originZ,
        float dimX, float dimY, float dimZ, CubeDeformation grow, boolean mirror) {
    public ModelPart.Cube bake() {
        return new ModelPart.Cube(originX - grow.growX(), originY - grow.growY(), originZ - grow.growZ(),
                originX + dimX + grow.growX(), originY + dimY + grow.growY(), originZ + dimZ + grow.growZ(), texU, texV, mirror);
    }
}
