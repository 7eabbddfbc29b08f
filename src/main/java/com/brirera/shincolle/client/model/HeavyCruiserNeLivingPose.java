package com.brirera.shincolle.client.model;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

/** Living pose of the HeavyCruiserNe model. The pose art has no source here, so it leaves the parts as they are. */
final class HeavyCruiserNeLivingPose extends LegacyLivingPose {
    HeavyCruiserNeLivingPose(Map<String, List<ModelPart>> parts) {
        super(parts);
    }

    @Override
    protected void animate(float walk, float amount, float age, float yaw, float pitch,
            LegacyPoseContext context) {
    }
}
