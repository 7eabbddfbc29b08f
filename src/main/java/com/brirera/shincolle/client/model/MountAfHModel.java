/*
 * Binds the mountafh layer to the shared blank geometry, and the baked root to the abyssal ship
 * base running the airfield mount motion.
 */
package com.brirera.shincolle.client.model;

import static com.brirera.shincolle.client.model.LegacyBlankModel.*;

import com.brirera.shincolle.entity.ShipEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The ModelMountAfH model; its geometry is a blank placeholder (see LegacyBlankModel). */
public final class MountAfHModel extends LegacyAbyssalShipModel<ShipEntity> {
    public static final ModelLayerLocation LAYER = layer("mountafh");

    public MountAfHModel(ModelPart root) {
        // Only this motion and the layer name set this mount apart from the other mount models.
        super(root, LegacyMountMotion.AIRFIELD);
    }

    /**
     * Each mount returns the same argument-free blank form.
     */
    public static LayerDefinition createBodyLayer() {
        return create();
    }
}
