package com.brirera.shincolle.client.render;

import com.brirera.shincolle.client.model.ModelMountMiH;
import com.brirera.shincolle.compat.LegacyRL;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;

/** Mount renderer: model and texture by mount class (13 Isolated, 14 Midway). */
@Environment(EnvType.CLIENT)
public class RenderMountsEntity extends RenderBasic {

    public RenderMountsEntity(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /** Only Midway's mount has a model of this generation; the others draw no body. */
    @Override
    protected void setModel() {
        mainModel = shipClass == 14 ? new ModelMountMiH() : null;
    }

    @Override
    protected Identifier getEntityTexture(Mob entity) {
        return LegacyRL.of("shincolle", "textures/entity/entitymount" + (shipClass == 13 ? "ish" : "mih") + ".png");
    }
}
