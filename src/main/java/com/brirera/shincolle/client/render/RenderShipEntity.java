package com.brirera.shincolle.client.render;

import com.brirera.shincolle.compat.LegacyRL;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.resources.Identifier;

/** Ship textures shared by the legacy renderers (ships themselves are drawn by ShipRenderer). */
@Environment(EnvType.CLIENT)
public final class RenderShipEntity {

    public static final Identifier TEX_DD_Akatsuki =
            LegacyRL.of("shincolle", "textures/entity/entitydestroyerakatsuki.png");

    private RenderShipEntity() {}
}
