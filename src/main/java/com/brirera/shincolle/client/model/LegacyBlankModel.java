package com.brirera.shincolle.client.model;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;

/**
 * Layers of the legacy ship models. The box geometry is model art with no source here, so each
 * layer is a blank placeholder: box-less parts along the paths that the model bases look up.
 */
final class LegacyBlankModel {
    static final String HEAD = "BodyMain/Head";
    static final String LEFT_ARM = "BodyMain/ArmLeft01";
    static final String RIGHT_ARM = "BodyMain/ArmRight01";
    static final String LEFT_LEG = "BodyMain/Butt/LegLeft01";
    static final String RIGHT_LEG = "BodyMain/Butt/LegRight01";
    /** The parts LegacyCarrierShipModel looks up. */
    static final String[] HUMANOID = {HEAD, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG, "GlowBodyMain/GlowHead"};
    /** The further parts LegacyPlayableShipModel looks up. */
    static final String[] PLAYABLE = {"BodyMain/Butt/Skirt01/Skirt02", LEFT_ARM + "/ArmLeft02",
            RIGHT_ARM + "/ArmRight02", HEAD + "/Hair/Ahoke", HEAD + "/Hair/HairL01/HairL02",
            HEAD + "/Hair/HairR01/HairR02", "BodyMain/EquipBase/EquipMain01/EquipMain03/EquipHead01",
            "BodyMain/EquipBase/EquipC01/EquipC02/EquipC04a", "BodyMain/EquipBase/EquipC01/EquipC02/EquipC05a"};
    /** The Hibiki-only parts of LegacyPlayableShipModel. */
    static final String[] HIBIKI = {HEAD + "/HairMain/Hair01/Hair02a1/Hair02a2",
            HEAD + "/HairMain/Hair01/Hair02b1/Hair02b2", HEAD + "/HairMain/Hair01/Hair02c1/Hair02c2",
            HEAD + "/HairMain/Hair01/Hair02d1/Hair02d2", HEAD + "/HairMain/Hair01/Hair02e1/Hair02e2",
            HEAD + "/HairMain/HatBase", HEAD + "/HairMain/Hair02f1", "GlowBodyMain/GlowHead/HatBase2",
            LEFT_ARM + "/ArmLeft02/EquipTL03"};

    private LegacyBlankModel() {}

    static ModelLayerLocation layer(String name) {
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("shincolle", name), "main");
    }

    /** Builds box-less parts along each slash-separated path. */
    static LayerDefinition create(String[]... groups) {
        LegacyShipModelBuilder builder = new LegacyShipModelBuilder();
        for (String[] paths : groups) {
            for (String path : paths) {
                String parent = null;
                for (String name : path.split("/")) {
                    builder.emptyPart(name, 0, 0, false, 0, 0, 0, 0, 0, 0);
                    if (parent != null) builder.child(parent, name);
                    parent = name;
                }
            }
        }
        return LayerDefinition.create(builder.build(), 64, 64);
    }
}
