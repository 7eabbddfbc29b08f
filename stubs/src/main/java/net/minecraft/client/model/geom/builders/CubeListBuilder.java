// Stand-in for the game API: collects a part's boxes.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;
    private boolean mirror;

    public static CubeListBuilder create() { return new CubeListBuilder(); }

    public CubeListBuilder texOffs(int u, int v) {
        xTexOffs = u;
        yTexOffs = v;
        return this;
    }

    public CubeListBuilder mirror() { return mirror(true); }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        cubes.add(new CubeDefinition(null, xTexOffs, yTexOffs, x, y, z, w, h, d, grow, mirror));
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) { return addBox(x, y, z, w, h, d, CubeDeformation.NONE); }

    public List<CubeDefinition> getCubes() { return List.copyOf(cubes); }
}
