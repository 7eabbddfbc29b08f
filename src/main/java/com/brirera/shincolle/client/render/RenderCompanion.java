/*
 * Holds two renderer subclasses that change how their parents draw summons and mounts. Summon
 * doubles whatever scale RenderSummonEntity applies and sets a fixed shadow, while Mount swaps in
 * a smaller companion model, scale and shadow only when shipClass is 14.
 */
package com.brirera.shincolle.client.render;

import com.brirera.shincolle.client.model.ModelMountMiHCompanion;
import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Mob;

@Environment(EnvType.CLIENT)
public final class RenderCompanion
{

    private RenderCompanion() {}


    public static class Summon extends RenderSummonEntity
    {
        public Summon(EntityRendererProvider.Context ctx) { super(ctx); }

        @Override
        protected void scale(Mob e, PoseStack s, float f)
        {
            // Scaling after super compounds with the parent's scale instead of replacing it.
            super.scale(e, s, f);
            s.scale(2.0F, 2.0F, 2.0F);
        }

        @Override
        protected void setShadowSize() { this.shadowRadius = 0.6F; }
    }


    /** Mount renderer; ship class 14 uses the scaled-down Midway companion model. */
    public static class Mount extends RenderMountsEntity
    {
        /**
         * Static, so every Mount renderer shares this one model instance.
         */
        private static final ModelMountMiHCompanion MIDWAY = new ModelMountMiHCompanion();

        public Mount(EntityRendererProvider.Context ctx) { super(ctx); }

        @Override
        protected void setModel()
        {
            super.setModel();
            // Runs after super.setModel, so the parent's choice stands for every class except 14.
            if (this.shipClass == 14) this.mainModel = MIDWAY;
        }

        @Override
        protected void scale(Mob e, PoseStack s, float f)
        {
            super.scale(e, s, f);
            if (this.shipClass == 14) s.scale(0.75F, 0.75F, 0.75F);
        }

        @Override
        protected void setShadowSize() { this.shadowRadius = this.shipClass == 14 ? 0.8F : 0.9F; }
    }


}
