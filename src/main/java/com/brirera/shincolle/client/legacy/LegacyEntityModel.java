package com.brirera.shincolle.client.legacy;

import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

/**
 * Wrapper {@link EntityModel} holding a bound legacy {@link ModelBase}, so a modern
 * renderer can carry a legacy model.
 */
@Environment(EnvType.CLIENT)
public class LegacyEntityModel<T extends Entity> extends EntityModel<LegacyRenderState> {

    public ModelBase legacy;

    /** Empty root — the real geometry comes from {@link #legacy}. */
    public LegacyEntityModel() {
        // The empty root draws nothing itself. Rendering goes through legacy, which stays null
        // until something assigns it.
        super(new ModelPart(List.of(), Map.of()));
    }
}
