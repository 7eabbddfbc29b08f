package com.brirera.shincolle.client.render;

import com.brirera.shincolle.client.legacy.LegacyLivingRenderer;
import com.brirera.shincolle.client.legacy.LegacyRenderState;
import com.brirera.shincolle.client.legacy.ModelBase;
import com.brirera.shincolle.client.legacy.MultiBufferSource;
import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;

/**
 * Legacy mob renderer with a per-class model: each draw reads the entity's texture id as
 * {@link #shipClass}; the first draw (while {@link #initModel}) lets the subclass pick the model,
 * and every draw its shadow.
 */
@Environment(EnvType.CLIENT)
public abstract class RenderBasic extends LegacyLivingRenderer<Mob> {

    protected ModelBase mainModel;
    protected boolean initModel = true;
    protected int shipClass;

    public RenderBasic(EntityRendererProvider.Context ctx) {
        super(ctx, 0.5F);
    }

    protected abstract void setModel();

    protected void setMiscModel() {
    }

    protected void setShadowSize() {
    }

    protected abstract Identifier getEntityTexture(Mob entity);

    @Override
    protected void render(LegacyRenderState state, Mob entity, PoseStack poseStack,
                          MultiBufferSource buffers) {
        shipClass = entity instanceof IShipCustomTexture t ? t.getTextureID() : 0;
        if (initModel) {
            setModel();
            setMiscModel();
            initModel = false;
        }
        setShadowSize();
        this.model.legacy = mainModel;
        super.render(state, entity, poseStack, buffers);
    }

    @Override
    public Identifier getTextureLocation(Mob entity) {
        return getEntityTexture(entity);
    }
}
