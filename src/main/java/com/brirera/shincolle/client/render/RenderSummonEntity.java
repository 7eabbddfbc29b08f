/*
 * Summon renderer that draws no body and picks its texture from the shipClass that RenderBasic
 * reads before each draw.
 */
package com.brirera.shincolle.client.render;

import com.brirera.shincolle.compat.LegacyRL;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;

/** Summon renderer (Rensouhou 6, Rensouhou S 7); no summon model exists in this generation. */
@Environment(EnvType.CLIENT)
public class RenderSummonEntity extends RenderBasic {

    public RenderSummonEntity(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    protected void setModel() {
        // With a null model no body is drawn; RenderBasic calls this only on the first draw.
        mainModel = null;
    }

    @Override
    protected Identifier getEntityTexture(Mob entity) {
        // Class 7 gives entityrensouhous.png; any other class, 6 included, gives
        // entityrensouhou.png.
        return LegacyRL.of("shincolle", "textures/entity/entityrensouhou" + (shipClass == 7 ? "s" : "") + ".png");
    }
}
