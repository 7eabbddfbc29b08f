/*
 * Collects named part specs and child-to-parent links, then turns them into a MeshDefinition tree
 * in `build`. Parts and links may be declared in any order before `build` is called. Roots are the
 * parts that have no parent link, and each subtree is added recursively beneath its parent.
 */
package com.brirera.shincolle.client.model;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

final class LegacyShipModelBuilder {
    private record Spec(int textureX, int textureY, boolean mirror, float pivotX, float pivotY,
                        float pivotZ, float rotationX, float rotationY, float rotationZ,
                        float boxX, float boxY, float boxZ, float sizeX, float sizeY, float sizeZ,
                        boolean hasBox) {
    }

    /**
     * Insertion order is kept, so roots are added in declaration order.
     */
    private final Map<String, Spec> specs = new LinkedHashMap<>();
    /**
     * Maps child to parent; declaring the same child again keeps only the last parent.
     */
    private final Map<String, String> parents = new LinkedHashMap<>();

    LegacyShipModelBuilder part(String name, int textureX, int textureY, boolean mirror,
                                float pivotX, float pivotY, float pivotZ, float rotationX,
                                float rotationY, float rotationZ, float boxX, float boxY,
                                float boxZ, float sizeX, float sizeY, float sizeZ) {
        specs.put(name, new Spec(textureX, textureY, mirror, pivotX, pivotY, pivotZ, rotationX,
            rotationY, rotationZ, boxX, boxY, boxZ, sizeX, sizeY, sizeZ, true));
        return this;
    }

    /**
     * Records a pivot-only group with no cube, which still keeps its texture offset and mirror
     * flag.
     */
    LegacyShipModelBuilder emptyPart(String name, int textureX, int textureY, boolean mirror,
                                     float pivotX, float pivotY, float pivotZ, float rotationX,
                                     float rotationY, float rotationZ) {
        specs.put(name, new Spec(textureX, textureY, mirror, pivotX, pivotY, pivotZ, rotationX,
            rotationY, rotationZ, 0, 0, 0, 0, 0, 0, false));
        return this;
    }

    LegacyShipModelBuilder child(String parent, String child) {
        parents.put(child, parent); return this;
    }

    MeshDefinition build() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        for (String name : specs.keySet()) {
            // A part that has a parent link is reached only through that parent, so a part linked
            // to an undeclared parent is never added.
            if (!parents.containsKey(name)) addTree(root, name);
        }
        return mesh;
    }

    private void addTree(PartDefinition parent, String name) {
        Spec spec = specs.get(name);
        // Reached when `child` names a child that was never declared with `part` or `emptyPart`.
        if (spec == null) throw new IllegalStateException("Unknown legacy model part " + name);
        var cubes = CubeListBuilder.create()
            .texOffs(spec.textureX, spec.textureY);
        if (spec.mirror) cubes.mirror();
        if (spec.hasBox) {
            cubes.addBox(spec.boxX, spec.boxY, spec.boxZ, spec.sizeX, spec.sizeY, spec.sizeZ);
        }
        PartDefinition definition = parent.addOrReplaceChild(name, cubes, PartPose.offsetAndRotation(
            spec.pivotX, spec.pivotY, spec.pivotZ, spec.rotationX, spec.rotationY, spec.rotationZ));
        // Scans every link to find this part's children, which are added in link insertion order.
        for (var entry : parents.entrySet()) {
            if (name.equals(entry.getValue())) addTree(definition, entry.getKey());
        }
    }
}
